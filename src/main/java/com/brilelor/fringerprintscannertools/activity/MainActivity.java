package com.brilelor.fringerprintscannertools.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.vending.billing.Billing;
import com.brilelor.fringerprintscannertools.PrefsFragment;

/**
 * The launcher: shows the app's settings. Started with the extra "product", it asks the store to
 * buy that product, and a paid answer unlocks it.
 */
public class MainActivity extends Activity {
    public static final String PRODUCT_TASKER = "com.brilelor.fringerprintscannertools.taskersupport";
    public static final String PRODUCT_ACTION_DIALOG = "com.brilelor.fringerprintscannertools.actiondialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PrefsFragment()).commit();

        String product = getIntent().getStringExtra("product");
        if (product != null && Billing.purchase(this, product)) {
            SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
            if (PRODUCT_TASKER.equals(product))
                prefs.edit().putBoolean("tasker_purchased", true).apply();
            else if (PRODUCT_ACTION_DIALOG.equals(product))
                prefs.edit().putBoolean("action_dialog_purchased", true).apply();
        }
    }
}
