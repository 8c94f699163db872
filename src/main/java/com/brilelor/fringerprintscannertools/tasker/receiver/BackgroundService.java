package com.brilelor.fringerprintscannertools.tasker.receiver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.brilelor.fringerprintscannertools.R;
import com.brilelor.fringerprintscannertools.service.FingerprintDetectionService;
import com.brilelor.fringerprintscannertools.tasker.PrefsFragment;
import com.brilelor.fringerprintscannertools.tasker.TaskerPlugin;
import com.brilelor.fringerprintscannertools.tasker.bundle.PluginBundleManager;

/**
 * Foreground service that holds the receiver of Tasker's broadcasts while it runs.
 */
public class BackgroundService extends Service {
    public static final String ACTION_FIRE_SETTING = "com.twofortyfouram.locale.intent.action.FIRE_SETTING";
    public static final String ACTION_QUERY_CONDITION = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";
    public static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    public static final int RESULT_CONDITION_SATISFIED = 16, RESULT_CONDITION_UNSATISFIED = 17;

    private BroadcastReceiver taskerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_QUERY_CONDITION.equals(intent.getAction())) {
                setResultCode(TaskerPlugin.Event.retrievePassThroughMessageID(intent) != -1
                        ? RESULT_CONDITION_SATISFIED : RESULT_CONDITION_UNSATISFIED);
                return;
            }
            Bundle bundle = intent.getBundleExtra(EXTRA_BUNDLE);
            String action = bundle.getString(PluginBundleManager.BUNDLE_EXTRA_STRING_ACTION);
            SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
            if (PrefsFragment.CHANGE_EVENT_TURN_ON.equals(action)) {
                prefs.edit().putBoolean(com.brilelor.fringerprintscannertools.PrefsFragment.KEY_PREF_SERVICE_SWITCH, true).apply();
                com.brilelor.fringerprintscannertools.PrefsFragment.startFingerprintDetection(context);
            } else if (PrefsFragment.CHANGE_EVENT_TURN_OFF.equals(action)) {
                prefs.edit().putBoolean(com.brilelor.fringerprintscannertools.PrefsFragment.KEY_PREF_SERVICE_SWITCH, false).apply();
                FingerprintDetectionService.stopService(context);
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService on O and later, so it must call startForeground.
        FingerprintDetectionService.startForegroundService(getString(R.string.fingerprint_detection_foreground_message),
                "FingerPrintSTTaskerService", 1213, this);
        IntentFilter filter = new IntentFilter(ACTION_FIRE_SETTING);
        filter.addAction(ACTION_QUERY_CONDITION);
        registerReceiver(taskerReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(taskerReceiver);
        super.onDestroy();
    }
}
