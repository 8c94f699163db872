package com.brilelor.fringerprintscannertools.tasker;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Base of the plug-in's edit screen. Leaving it saves the setting, unless the user chose cancel in
 * its options menu.
 */
public abstract class AbstractPluginActivity extends Activity {
    private static final int MENU_CANCEL = 1;
    private boolean isCanceled = false;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CANCEL, Menu.NONE, android.R.string.cancel);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_CANCEL) {
            isCanceled = true;
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isCanceled() {
        return isCanceled;
    }
}
