/*
 * Locks the screen through the device policy service, asking the user first to make the app a
 * device admin if it is not one yet. onCreate either locks and finishes at once or opens the
 * system admin prompt. onActivityResult locks on approval, or shows a toast and restarts
 * FingerprintDetectionService on refusal, then closes.
 */
package com.brilelor.fringerprintscannertools.activity;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brilelor.fringerprintscannertools.AdminReceiver;
import com.brilelor.fringerprintscannertools.R;
import com.brilelor.fringerprintscannertools.service.FingerprintDetectionService;

/**
 * A Helper activity to request DevicePolicyManager Privileges.
 */

public class DevicePolicyActivity extends Activity {

    /**
     * Matches the admin prompt's result in onActivityResult.
     */
    private static final int REQUEST_CODE = 11;
    /**
     * Set in onCreate and reused in onActivityResult, which runs only after onCreate started the
     * prompt.
     */
    private DevicePolicyManager devicePolicyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ComponentName devicePolicyAdmin = new ComponentName(this, AdminReceiver.class);
        devicePolicyManager = (DevicePolicyManager)getSystemService(DEVICE_POLICY_SERVICE);
        // The admin prompt is shown only when rights are not already granted; otherwise the
        // screen is locked at once.
        if (!devicePolicyManager.isAdminActive(devicePolicyAdmin)) {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, devicePolicyAdmin);
            startActivityForResult(intent, REQUEST_CODE);
        } else {
            devicePolicyManager.lockNow();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results with another request code skip locking but still finish the activity.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                devicePolicyManager.lockNow();
            } else {
                Toast.makeText(this, getString(R.string.toast_msg_device_admin_failed), Toast.LENGTH_LONG).show();
                startService(new Intent(this, FingerprintDetectionService.class));
            }
        }

        // Zero animations make the closing step invisible.
        overridePendingTransition(0, 0);
        finish();
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, DevicePolicyActivity.class);
        // Required when the caller is not an activity, such as a service.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

}
