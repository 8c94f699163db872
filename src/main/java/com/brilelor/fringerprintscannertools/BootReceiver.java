/*
 * Starts fingerprint detection through PrefsFragment each time a broadcast reaches this receiver,
 * whatever its action.
 */
package com.brilelor.fringerprintscannertools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PrefsFragment.startFingerprintDetection(context);
    }
}
