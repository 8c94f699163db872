/*
 * Shows a floating panel of action buttons over other apps from a foreground service and sends
 * each tap to a static action on FingerprintDetectionService. onCreate inflates the panel and a
 * full-screen background layer and adds both to the WindowManager, but only when overlay
 * permission is granted. onStartCommand then either opens RequestOverlayPermission and stops, or
 * promotes the service to the foreground with a minimum-priority notification. Tapping the
 * background or any button except the flashlight stops the service, and onDestroy removes the
 * views. The torch state is kept in shared preferences under PREF_TORCH_ON by a torch callback
 * that onDestroy unregisters.
 */
package com.brilelor.fringerprintscannertools.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilelor.fringerprintscannertools.PrefsFragment;
import com.brilelor.fringerprintscannertools.R;
import com.brilelor.fringerprintscannertools.activity.FingerprintDetectionActivity;
import com.brilelor.fringerprintscannertools.activity.MainActivity;
import com.brilelor.fringerprintscannertools.activity.RequestOverlayPermission;

public class FloatingActionLayoutService extends Service implements View.OnClickListener {
    /**
     * Opened by the name packageName + "_preferences" with MODE_MULTI_PROCESS, the same file the
     * Tasker PrefsFragment reads and writes; it holds the purchase flag and the torch state.
     */
    private SharedPreferences preferences;
    private Context mContext;
    private View floatingLayout;
    private ImageButton btnLaunchCamera, btnShortcut, btnTaskerTask, btnScreenOff, btnLaunchApp, btnExpandQs, btnScreenshot, btnStartTorch;
    private WindowManager windowManager;
    private RelativeLayout backgroundLayout;
    /**
     * True only after both overlay views were added, so removeViews and onDestroy call removeView
     * only on views that are attached.
     */
    private boolean isActionLayoutShowing = false;
    /**
     * Set by toggleTorch so that onDestroy unregisters torchCallback only if it was registered.
     */
    private boolean isTorchCallbackRegistered = false;
    private CameraManager cameraManager;
    /**
     * true gives a wrap-content window centred on screen for the button panel; false gives a
     * full-screen window for the background layer behind it. Both use TYPE_APPLICATION_OVERLAY on
     * Android O and later and TYPE_PHONE before, and are not focusable, so key input stays with
     * the app underneath.
     */
    private WindowManager.LayoutParams getParams(boolean floatingView) {
        if(floatingView) {
            WindowManager.LayoutParams wm = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    isAndroidO() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                    PixelFormat.TRANSLUCENT);
            wm.dimAmount = 0.2f;
            wm.windowAnimations = R.style.DialogAnimations;
            wm.gravity = Gravity.CENTER;
            return wm;
        }
        WindowManager.LayoutParams wm = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                isAndroidO() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        wm.dimAmount = 0.2f;
        wm.windowAnimations = R.style.DialogAnimations;
        return wm;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service runs only through start requests.
        return null;
    }

    private boolean isAndroidO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @Override
    public void onClick(View v) {
        // Read on every tap, so a purchase recorded elsewhere while the panel is open takes effect
        // on the next tap.
        boolean isPurchased = preferences.getBoolean("action_dialog_purchased", false);
        switch (v.getId()){

            case R.id.btnLaunchCamera:
                if(isPurchased || Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).equals("0000000000000000"))
                    FingerprintDetectionService.launchCamera(mContext);
                else
                    toastNotPurchased();
                // stopSelf runs whether or not the action ran; onDestroy then removes the overlay.
                stopSelf();
                break;

            // The only action that does not stop the service, so the panel stays up and the torch
            // can be toggled repeatedly.
            case R.id.btnFlashlight:
                if(isPurchased || Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).equals("0000000000000000"))
                    toggleTorch();
                else
                    toastNotPurchased();
                break;
            case R.id.btnTaskerTask:
                if(isPurchased || Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).equals("0000000000000000"))
                    FingerprintDetectionService.executeTaskerTask(mContext, false);
                else
                    toastNotPurchased();
                stopSelf();
                break;
            case R.id.btnShortcut:
                if(isPurchased || Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).equals("0000000000000000"))
                    FingerprintDetectionService.openShortcut(mContext);
                else
                    toastNotPurchased();
                stopSelf();
                break;
            case R.id.btnScreenshot:
                if(isPurchased || Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).equals("0000000000000000"))
                    FingerprintDetectionService.takeScreenshot(mContext);
                else
                    toastNotPurchased();
                stopSelf();
                break;
            case R.id.btnLaunchApp:
                if(isPurchased || Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).equals("0000000000000000"))
                    FingerprintDetectionService.launchApp(mContext);
                else
                    toastNotPurchased();
                stopSelf();
                break;
            case R.id.btnScreenOff:
                if(isPurchased || Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).equals("0000000000000000")) {
                    // The views are removed before the screen turns off, without stopping yet;
                    // stopSelf below ends the service, and onDestroy skips removal because the
                    // flag is already false.
                    removeViews(false);
                    FingerprintDetectionService.turnOffScreen(mContext);
                }else
                    toastNotPurchased();
                stopSelf();
                break;
            case R.id.btnExpandQs:
                if(isPurchased || Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID).equals("0000000000000000"))
                    FingerprintDetectionService.expandNotificationPanel(mContext, false);
                else
                    toastNotPurchased();
                stopSelf();
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        // Loaded before the permission check so onClick and toggleTorch have preferences even when
        // no views are built.
        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);
        // Without overlay permission nothing is inflated or added; onStartCommand then deals with
        // the missing permission.
        if (!PrefsFragment.canDrawOverlays(this))
            return;
        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the window manager, not a view hierarchy, owns it; its
        // window parameters come from getParams(true).
        floatingLayout = inflater.inflate(R.layout.floating_layout, null);
        btnLaunchCamera = floatingLayout.findViewById(R.id.btnLaunchCamera);
        btnStartTorch = floatingLayout.findViewById(R.id.btnFlashlight);
        btnLaunchApp = floatingLayout.findViewById(R.id.btnLaunchApp);
        btnScreenOff = floatingLayout.findViewById(R.id.btnScreenOff);
        btnScreenshot = floatingLayout.findViewById(R.id.btnScreenshot);
        btnExpandQs = floatingLayout.findViewById(R.id.btnExpandQs);
        btnTaskerTask = floatingLayout.findViewById(R.id.btnTaskerTask);
        btnShortcut = floatingLayout.findViewById(R.id.btnShortcut);
        btnLaunchCamera.setOnClickListener(this);
        btnStartTorch.setOnClickListener(this);
        btnLaunchApp.setOnClickListener(this);
        btnScreenOff.setOnClickListener(this);
        btnScreenshot.setOnClickListener(this);
        btnExpandQs.setOnClickListener(this);
        btnTaskerTask.setOnClickListener(this);
        btnShortcut.setOnClickListener(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Full-screen layer placed under the panel; a tap anywhere outside the panel reaches it
        // and closes everything through removeViews(true).
        backgroundLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        backgroundLayout.setLayoutParams(layoutParams);
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeViews(true);
            }
        });

        // The background is added first so the panel, added second, sits above it. A
        // SecurityException, for example permission revoked in the meantime, leaves the flag
        // false.
        if (!isActionLayoutShowing) {
            try {
                windowManager.addView(backgroundLayout, getParams(false));
                windowManager.addView(floatingLayout, getParams(true));
                isActionLayoutShowing = true;
            }catch (SecurityException e){
                isActionLayoutShowing = false;
            }
        }
    }

    /**
     * Removes the panel and background only if they are attached, then clears the flag, so a
     * second call does nothing. true also stops the service, as a background tap needs; the
     * screen-off button passes false because it calls stopSelf itself.
     */
    private void removeViews(boolean stopService){
        if(isActionLayoutShowing){
            windowManager.removeView(floatingLayout);
            windowManager.removeView(backgroundLayout);
        }
        isActionLayoutShowing = false;
        if(stopService)
            stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(isActionLayoutShowing)
            removeViews(false);
        // Unregistering matters because the callback writes to preferences and would otherwise
        // keep receiving torch changes after the service is gone.
        if(isTorchCallbackRegistered && cameraManager != null)
            cameraManager.unregisterTorchCallback(torchCallback);
        isTorchCallbackRegistered = false;
        // Clearing this lets the next instance start normally.
        isRunning = false;
    }

    /**
     * Set once onStartCommand has gone foreground; if another start request arrives while it is
     * set, stopSelf is called on the running instance.
     */
    private boolean isRunning = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Checked again here because onCreate built no views without permission; the user is sent
        // to the permission screen, which needs FLAG_ACTIVITY_NEW_TASK to start from a service.
        if (!PrefsFragment.canDrawOverlays(this)) {
            Intent i = new Intent(mContext, RequestOverlayPermission.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        if(isRunning)
            stopSelf();
        isRunning = true;
        // This service uses channel id "FingerPrintSTActionDialog" and notification id 1.
        startForegroundService(mContext.getString(R.string.floating_actions_foreground_message), "FingerPrintSTActionDialog", 1, this);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static so any service can use it. On Android O and later it first creates a
     * minimum-importance channel whose name is the message. It then calls startForeground with a
     * notification that opens FingerprintDetectionActivity in a new task when tapped.
     */
    public static void startForegroundService(String message, String channelId, int notificationId, Service service){
        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, message, NotificationManager.IMPORTANCE_MIN);
            nm.createNotificationChannel(channel);
        }
        Intent clickIntent = new Intent(service, FingerprintDetectionActivity.class);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, clickIntent, 0);
        service.startForeground(notificationId, new NotificationCompat.Builder(service, channelId)
                .setSmallIcon(R.drawable.ic_stat_fingerprint)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setChannelId(channelId)
                .setContentIntent(pendingIntent).build());
    }

    /**
     * Explains that the feature is not purchased, then opens MainActivity with a "product" extra
     * naming the item to buy; NEW_TASK is needed because the caller is a service.
     */
    private void toastNotPurchased(){
        Toast.makeText(mContext, getString(R.string.dialog_pro_not_purchased) , Toast.LENGTH_LONG).show();
        Intent i = new Intent(mContext, MainActivity.class);
        i.putExtra("product", "com.brilelor.fringerprintscannertools.actiondialog");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Requests the opposite of the stored torch state on the first camera id, e.g. stored false
     * turns the torch on. torchCallback then writes the real state back, so the next tap flips
     * from what happened, not from the request. Any failure, such as an empty camera list or a
     * camera access error, is printed and leaves the torch unchanged.
     */
    private void toggleTorch() {
        try {
            //Current torch state, kept up to date by torchCallback
            boolean flashlightState = preferences.getBoolean(FingerprintDetectionService.PREF_TORCH_ON, false);
            cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            // A null handler delivers callbacks on the calling thread's looper.
            cameraManager.registerTorchCallback(torchCallback, null);
            isTorchCallbackRegistered = true;
            String[] cameras = cameraManager.getCameraIdList();
            cameraManager.setTorchMode(cameras[0], !flashlightState);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Receives torch changes for every camera id, including changes made by other apps, and
     * mirrors them into PREF_TORCH_ON.
     */
    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {

        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            preferences.edit().putBoolean(FingerprintDetectionService.PREF_TORCH_ON, enabled).apply();
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
        }
    };
}
