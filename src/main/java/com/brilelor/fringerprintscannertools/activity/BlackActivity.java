/*
 * A Service covers the screen with a full-screen, untouchable window at zero brightness and runs
 * in the foreground behind a minimum-priority notification. onCreate posts the notification, adds
 * the inflated view through WindowManager and registers a receiver for the finish broadcast and
 * screen-off. Either broadcast stops the service, and onDestroy then removes the view. The
 * screen-off timeout stored under PrefsFragment.KEY_SCREEN_TIMEOUT is written back both in the
 * receiver (finish action only) and in onDestroy. The public static isRunning flag is set in
 * onStart and cleared in onDestroy.
 */
package com.brilelor.fringerprintscannertools.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.brilelor.fringerprintscannertools.PrefsFragment;
import com.brilelor.fringerprintscannertools.R;
import com.brilelor.fringerprintscannertools.service.FingerprintDetectionService;

public class BlackActivity extends Service {
    /**
     * Action that, once broadcast, restores the timeout and stops this service.
     */
    public static final String BROADCAST_FINISH_BLACK_ACTIVITY = "finish_black_activity";
    /**
     * True from the first start command until onDestroy; shared across the process because it is
     * static.
     */
    public static boolean isRunning = false;
    private WindowManager windowManager;
    private View main;
    /**
     * Both flags are set in onCreate and checked in onDestroy, so teardown unregisters or removes
     * only what was set up; they are then cleared.
     */
    private boolean isRegistered = true, viewAdded = false;
    /**
     * Every action this receiver gets ends the service. Screen-off also ends it, and the overlay
     * is then removed in onDestroy.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the finish broadcast restores the saved screen-off timeout here, defaulting to
            // 30000 ms. Writing the setting throws SecurityException without the write-settings
            // permission, so the permissions menu is opened instead.
            if (BROADCAST_FINISH_BLACK_ACTIVITY.equals(intent.getAction())) {
                SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
                try {
                    int time = prefs.getInt(PrefsFragment.KEY_SCREEN_TIMEOUT, 30000);
                    Settings.System.putInt(BlackActivity.this.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, time);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    PrefsFragment.openAndroidPermissionsMenu(context);
                }
            }
            // On O and later the foreground state and its notification are dropped before
            // stopSelf.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopForeground(true);
            }
            stopSelf();
        }

    };

    /**
     * Gives the service foreground status under notificationId. On O and later a channel is
     * created first, with notificationText as its name and minimum importance. Tapping the
     * notification opens FingerprintDetectionActivity in a new task without animation. A service
     * started with startForegroundService on O and later must reach startForeground soon after
     * starting, so this runs early in onCreate.
     */
    public static void startForegroundService(String notificationText, String channelId, int notificationId, Service context) {
        NotificationManager serviceManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(channelId, notificationText, NotificationManager.IMPORTANCE_MIN);
            serviceManager.createNotificationChannel(serviceChannel);
        }
        Intent notificationIntent = new Intent(context, FingerprintDetectionActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_fingerprint)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(notificationText)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setChannelId(channelId)
                .setContentIntent(pendingIntent)
                .build();

        context.startForeground(notificationId, notification);
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

        // Uses FingerprintDetectionService.NOTIFICATION_ID, so both services post under the same
        // notification id.
        startForegroundService(getString(R.string.fingerprint_detection_foreground_message),"BlackService", FingerprintDetectionService.NOTIFICATION_ID, this);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // From O, apps can only use TYPE_APPLICATION_OVERLAY for such windows; older releases use
        // TYPE_SYSTEM_ERROR. Either type needs the draw-over-other-apps permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        params.gravity = Gravity.TOP;
        // NOT_TOUCHABLE passes every touch to the windows below. The layout flags let the view
        // extend over the status and navigation bar areas, and FULLSCREEN hides the status bar.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.format = PixelFormat.TRANSPARENT;
        // 0 asks for the lowest backlight while this window is shown.
        params.screenBrightness = 0;

        LayoutInflater mInflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // No parent is given because the view becomes the window's root through addView.
        main = mInflate.inflate(R.layout.activity_dark, null);
        main.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        // When the system reveals the bars, for example after a swipe, the immersive flags are
        // applied again so the bars hide again.
        main.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int i) {
                main.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        });

        main.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN);

        // The view is added before the receiver is registered. viewAdded records that onDestroy
        // must remove it.
        windowManager.addView(main, params);
        viewAdded = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_FINISH_BLACK_ACTIVITY);
        // Screen-off also reaches the receiver, so the overlay is removed when the screen turns
        // off.
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(broadcastReceiver, intentFilter);
        isRegistered = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restores the saved timeout again, defaulting to 30000 ms. Here a missing write-settings
        // permission is only logged, not sent to the permissions menu.
        try {
            SharedPreferences prefs = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
            int time = prefs.getInt(PrefsFragment.KEY_SCREEN_TIMEOUT, 30000);
            Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, time);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (isRegistered) {
            unregisterReceiver(broadcastReceiver);
        }
        // Without this guard removeView would run on a view that was never added.
        if (viewAdded & windowManager != null) {
            windowManager.removeView(main);
        }
        viewAdded = false;
        isRegistered = false;
        isRunning = false;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        isRunning = true;
    }
}
