/*
 * A short-lived, animation-free Activity starts FingerprintDetectionService, as a foreground
 * service on O and later, and then closes itself after 500 ms. While registered, its receiver
 * answers the finish broadcast by sending the finished broadcast and closing at once. It registers
 * the receiver in onCreate and unregisters it in onStop.
 */
package com.brilelor.fringerprintscannertools.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.brilelor.fringerprintscannertools.service.FingerprintDetectionService;

public class FingerprintDetectionActivity extends Activity {
    public static final String BROADCAST_FINISH_ACTIVITY = "finish_activity";
    public static final String BROADCAST_FINISHED_ACTIVITY = "finished_activity";
    private boolean isRegistered;
    /**
     * Sends BROADCAST_FINISHED_ACTIVITY before finishing, so the reply goes out even as the
     * activity closes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sendBroadcast(new Intent(BROADCAST_FINISHED_ACTIVITY));
            finishMyself();
        }
    };

    /**
     * The zero transitions around finish suppress the exit animation.
     */
    private void finishMyself() {
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * NEW_TASK lets a non-activity context, such as a service or receiver, start this activity.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, FingerprintDetectionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single 500 ms timer finishes the activity whether or not the finish broadcast arrives.
        new CountDownTimer(500, 500) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                finish();
            }

        }.start();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, FingerprintDetectionService.class));
        } else {
            startService(new Intent(this, FingerprintDetectionService.class));
        }
        registerReceiver(broadcastReceiver, new IntentFilter(BROADCAST_FINISH_ACTIVITY));
        isRegistered = true;
    }

    @Override
    protected void onDestroy() {
        overridePendingTransition(0, 0);
        super.onDestroy();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        overridePendingTransition(0, 0);
        // The flag prevents a second unregister on a later onStop, which would throw
        // IllegalArgumentException.
        if (isRegistered) {
            unregisterReceiver(broadcastReceiver);
        }
        isRegistered = false;
    }
}
