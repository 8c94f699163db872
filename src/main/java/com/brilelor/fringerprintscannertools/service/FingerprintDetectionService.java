/*
 * Runs as a foreground service that watches the fingerprint sensor and turns a finger touch or a
 * fast swipe over it into a user-chosen action. onStartCommand loads the shared preferences, posts
 * the foreground notification, registers the screen and panel receivers once, and arms the sensor
 * through setupFingerprintScanner. The authentication callback records whether the event was a
 * touch or a swipe in the static actionWasFingerprint. It then calls startFingerPrintAction, which
 * maps the stored action code to one of the static helpers (camera, torch, shortcut, app, Tasker
 * task, screen off, screenshot, floating layout). The preferences and mContext fields are assigned
 * only in onStartCommand, so every receiver and callback depends on that call having run first.
 */
package com.brilelor.fringerprintscannertools.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.brilelor.fringerprintscannertools.AdminReceiver;
import com.brilelor.fringerprintscannertools.PrefsFragment;
import com.brilelor.fringerprintscannertools.R;
import com.brilelor.fringerprintscannertools.RootUtil;
import com.brilelor.fringerprintscannertools.activity.BlackActivity;
import com.brilelor.fringerprintscannertools.activity.CreateScreenshotActivity;
import com.brilelor.fringerprintscannertools.activity.DevicePolicyActivity;
import com.brilelor.fringerprintscannertools.activity.FingerprintDetectionActivity;
import com.brilelor.fringerprintscannertools.activity.MainActivity;
import com.brilelor.fringerprintscannertools.tasker.EditActivity;
import com.brilelor.fringerprintscannertools.tasker.TaskerIntent;
import com.brilelor.fringerprintscannertools.tasker.TaskerPlugin;
import com.brilelor.fringerprintscannertools.tasker.receiver.BackgroundService;

import java.lang.reflect.Method;
import java.net.URISyntaxException;

public class FingerprintDetectionService extends Service{

    /**
     * Plugin requery broadcast sent after each action when tasker_send_event is set; its extra
     * names the EditActivity class so the plugin host can query the event condition again.
     */
    public static final Intent INTENT_REQUEST_REQUERY = new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditActivity.class.getName());

    /**
     * Fixed id for the startForeground notification, so each restart replaces the same
     * notification instead of adding one.
     */
    public static final int NOTIFICATION_ID = 1212;

    /**
     * Preference key holding the last known torch state; torchCallback writes it and toggleTorch
     * reads it to pick the next state.
     */
    public static final String PREF_TORCH_ON = "torch_on";

    private static String TAG = "FingerprintDetectionService";
    /**
     * Guards receiver registration so repeated onStartCommand calls do not register the same
     * receivers twice, and onDestroy unregisters only what was registered.
     */
    private boolean isRegistered = false;
    /**
     * setupFingerprintScanner calls authenticate only while this is false; the error, failed and
     * succeeded callbacks, the screen-off receiver and onDestroy set it back to false.
     */
    private boolean scanning = false;
    private boolean retry = true;

    /**
     * Static so the static launchApp can see which event fired: true after a finger touch or
     * match, false after any help message, which the callback treats as a swipe.
     */
    private static boolean actionWasFingerprint = true;

    /**
     * Signal handed to the current authenticate call; a cancelled signal cannot be reused, so
     * setupFingerprintScanner creates a new one when the old one is null or cancelled.
     */
    CancellationSignal cancellationSignal;
    FingerprintManager fingerprintManager;
    SharedPreferences preferences;
    private Context mContext;
    /**
     * Number of automatic restarts after FINGERPRINT_ERROR_CANCELED; a success or a failed match
     * resets it to 0.
     */
    int cancelCount = 0;

    /**
     * Uses reflection because StatusBarManager.collapsePanels is hidden from the public SDK; any
     * failure, such as a missing method or a denied permission, is only printed.
     */
    public static void collapseNotificationPanel(Context context) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = statusbarManager.getMethod("collapsePanels");
            collapse.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Checks the stored purchase flag, then Tasker's status, then broadcasts the stored task name
     * as a TaskerIntent. actionSwipe picks KEY_TASKER_TASK_SWIPE instead of KEY_TASKER_TASK. A
     * missing tasker_purchased entry defaults to true, so the task runs.
     */
    public static void executeTaskerTask(Context mContext, boolean actionSwipe){
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        boolean purchased = prefs.getBoolean("tasker_purchased", true);

        // When the flag is false and the device's ANDROID_ID differs from the fixed value, the
        // purchase screen opens and no task is sent.
        if(!purchased && !Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID).equals("0123456789abcdef")) {
            Toast.makeText(mContext, mContext.getString(R.string.dialog_pro_not_purchased), Toast.LENGTH_LONG).show();

            // NEW_TASK is needed because this context may be a service, and starting an activity
            // from outside an activity requires a new task.
            Intent tintent = new Intent(mContext, MainActivity.class);
            tintent.putExtra("product", "com.brilelor.fringerprintscannertools.taskersupport");
            tintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(tintent);
        } else {
            TaskerIntent.Status status = TaskerIntent.testStatus(mContext);
            if(status == TaskerIntent.Status.OK){
                // "####" is this code's marker for no task chosen; any other stored string is sent
                // as a task name.
                String availableTask = prefs.getString(actionSwipe ? PrefsFragment.KEY_TASKER_TASK_SWIPE : PrefsFragment.KEY_TASKER_TASK, "####");
                if(!availableTask.equals("####"))
                    mContext.sendBroadcast(new TaskerIntent(availableTask));
                else
                    Toast.makeText(mContext, R.string.toast_tasker_no_task, Toast.LENGTH_LONG).show();
            } else {
                // A status other than OK is shown by its enum name, and no broadcast is sent.
                Toast.makeText(mContext, "Tasker error: " + status.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Uses the same reflective route as collapseNotificationPanel; true opens the notification
     * shade and false opens the quick settings panel.
     */
    public static void expandNotificationPanel(Context context, boolean callNotificationPanel) {
        try {
            Object statusBarService = context.getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method expand;
            if (callNotificationPanel)
                expand = statusbarManager.getMethod("expandNotificationsPanel");
            else
                expand = statusbarManager.getMethod("expandSettingsPanel");
            expand.invoke(statusBarService);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Chooses the touch or swipe package preference from actionWasFingerprint, so it must run
     * after a callback has set that flag. It does nothing when no package is stored or the package
     * has no launch intent.
     */
    public static void launchApp(Context mContext){
        SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        String packageName = null;
        if(actionWasFingerprint){
            packageName = prefs.getString(PrefsFragment.KEY_APP_LAUNCH_PACKAGE_NAME, null);
        } else {
            packageName = prefs.getString(PrefsFragment.KEY_APP_LAUNCH_PACKAGE_NAME_SWIPE, null);
        }

        if(packageName != null){
            // Returns null for a package that is not installed or has no launcher entry, which the
            // next check skips.
            final Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent != null) {
                mContext.startActivity(launchIntent);
            }
        }
    }

    /**
     * Finds which app handles ACTION_IMAGE_CAPTURE and starts that app's main launcher entry, so
     * the camera opens normally instead of returning a single photo to a caller.
     */
    public static void launchCamera(Context mContext){
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            // resolveActivity returns null when no activity matches, and the NullPointerException
            // on res then routes control to the still-image fallback below.
            ResolveInfo res = mContext.getPackageManager().resolveActivity(intent, 0);
            Intent defaultCameraApp = new Intent();
            defaultCameraApp.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            defaultCameraApp.setAction(Intent.ACTION_MAIN);
            defaultCameraApp.addCategory(Intent.CATEGORY_LAUNCHER);
            mContext.startActivity(defaultCameraApp);
        } catch (Exception ex){
            Intent intent1 = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent1);
        }
    }

    /**
     * Launches the shortcut stored as an intent URI, then calls
     * FingerprintDetectionActivity.startActivity after 1.2 seconds. A missing preference shows a
     * toast, and an unparsable URI shows "Corrupted shortcut uri.".
     */
    public static void openShortcut(final Context mContext){
        try {
            SharedPreferences prefs = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
            String uri = prefs.getString(PrefsFragment.KEY_SHORTCUT, null);
            if(uri == null) {
                Toast.makeText(mContext, mContext.getString(R.string.no_shortcut_selected), Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = Intent.parseUri(uri, 64);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);

            // The tick interval equals the duration, so onTick does nothing and the timer only
            // serves as a single 1200 ms delay before onFinish.
            new CountDownTimer(1200, 1200){
                @Override
                public void onTick(long l) {

                }
                @Override
                public void onFinish() {
                    FingerprintDetectionActivity.startActivity(mContext);
                }
            }.start();

        } catch (URISyntaxException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "Corrupted shortcut uri.", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Receives each authenticate outcome. Each handler cancels the signal, because one
     * authenticate call serves only one event. Touches and matches run the KEY_ACTION action, and
     * a too-fast help message runs the swipe action.
     */
    FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {

        @Override
        public void onAuthenticationError(int errorCode, CharSequence errString) {
            super.onAuthenticationError(errorCode, errString);
            // Lockout is the only error shown to the user. Other errors are only logged.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
               Toast.makeText(mContext, errString, Toast.LENGTH_LONG).show();
            }
            Log.e(TAG, "ERROR - " + errString);
            // The signal is cancelled and scanning cleared before any restart, so
            // setupFingerprintScanner builds a fresh signal and calls authenticate again.
            cancellationSignal.cancel();
            scanning = false;

            // A cancel error re-arms the sensor while fewer than five restarts have been made.
            // Five cancels in a row push cancelCount from 0 to 5, and the sixth leaves the sensor
            // idle until a success or failed match resets the count.
            if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED & cancelCount < 5) {
                cancelCount++;
                // stopListening sets the signal to null, so the following setup call always
                // creates a new one.
                stopListening();
                setupFingerprintScanner();
            }
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            cancellationSignal.cancel();
            scanning = false;
            actionWasFingerprint = true;

            if(!preferences.getBoolean(PrefsFragment.KEY_NEED_AUTHENTICATION, false))
                startFingerPrintAction(false);

            FingerprintDetectionActivity.startActivity(mContext);
            cancelCount = 0;
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            // The signal is cancelled for every help code, but only a too-fast acquisition starts
            // an action. scanning is left unchanged here.
            super.onAuthenticationHelp(helpMsgId, helpString);
            cancellationSignal.cancel();
            // Set to false for any help code, so a later launchApp call reads the swipe package
            // key.
            actionWasFingerprint = false;
            // A swipe over the sensor is reported as a too-fast acquisition
            if(helpMsgId == FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST)
                startFingerPrintAction(true);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            cancellationSignal.cancel();
            scanning = false;
            actionWasFingerprint = true;
            startFingerPrintAction(false);
            FingerprintDetectionActivity.startActivity(mContext);
            cancelCount = 0;
        }
    };

    /**
     * Registered for both USER_PRESENT and SCREEN_ON, so one unlock can deliver it twice.
     */
    private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            retry = true;

            FingerprintDetectionActivity.startActivity(mContext);

            Log.d(TAG, "Screen ON");
        }
    };

    /**
     * Copies the expanded-panel flag from the broadcast into preferences under KEY_EXPANDED; an
     * intent without the extra stores false.
     */
    private BroadcastReceiver accessibilityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null){
                preferences.edit().putBoolean(PrefsFragment.KEY_EXPANDED, intent.getBooleanExtra(PrefsFragment.KEY_EXPANDED, false)).apply();
            }
        }
    };

    /**
     * Stops the running authenticate call when the screen goes off, and puts back the saved screen
     * timeout when the timeout method was in use.
     */
    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Screen OFF");

            if(cancellationSignal != null)
                cancellationSignal.cancel();



            scanning = false;

            int turnScreenOffMethod = preferences.getInt(PrefsFragment.KEY_SCREEN_OFF_METHOD, 0);
            int action = preferences.getInt(PrefsFragment.KEY_ACTION, 0);
            // Covers action 3 with screen-off method 0, where turnOffScreen set the timeout to 0,
            // and action 5. Without this the device would keep the 0 timeout. The saved value
            // defaults to 30000 ms when none was stored.
            if((turnScreenOffMethod == 0  && action == 3) || action == 5){
                try {
                    int screenOffTimeoutTimer = preferences.getInt(PrefsFragment.KEY_SCREEN_TIMEOUT, 30000);
                    Settings.System.putInt(mContext.getContentResolver(),
                            Settings.System.SCREEN_OFF_TIMEOUT,
                            screenOffTimeoutTimer);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    // Writing system settings requires the write-settings grant; when it is
                    // refused, the user is sent to the permission screen.
                    PrefsFragment.openAndroidPermissionsMenu(mContext);
                }
            }
        }
    };

    /**
     * CameraManager reports every torch change, so PREF_TORCH_ON stays in step even when the torch
     * is switched elsewhere. toggleTorch registers this callback and onDestroy unregisters it.
     */
    CameraManager.TorchCallback torchCallback = new CameraManager.TorchCallback() {
        @Override
        public void onTorchModeChanged(String cameraId, boolean enabled) {
            super.onTorchModeChanged(cameraId, enabled);
            preferences.edit().putBoolean(PREF_TORCH_ON, enabled).apply();
        }

        @Override
        public void onTorchModeUnavailable(String cameraId) {
            super.onTorchModeUnavailable(cameraId);
        }
    };

    /**
     * Creates a minimum-importance channel on Android 8 and later, where posting requires a
     * channel. It builds a minimum-priority notification whose tap opens
     * FingerprintDetectionActivity, then promotes the given service to the foreground. The method
     * is static but needs a Service, because startForeground belongs to Service.
     */
    public static void startForegroundService(String notificationName, String channelId, int notificationID, Service context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    notificationName, NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent notificationIntent = new Intent(context, FingerprintDetectionActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_fingerprint)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(notificationName)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setChannelId(channelId)
                .setContentIntent(pendingIntent);
        context.startForeground(notificationID, notification.build());
    }

    /**
     * Setup fingerprint scanner for fingerprint detection
     * @return Service flag constant
     */
    private int setupFingerprintScanner(){
        if(cancellationSignal == null || cancellationSignal.isCanceled()){
            cancellationSignal = new CancellationSignal();
        }
        // Without USE_FINGERPRINT, authenticate would throw a SecurityException, so the service
        // warns and stops itself.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Fingerprint authentication permission not enabled", Toast.LENGTH_LONG).show();
            stopSelf();
            return START_NOT_STICKY;
        }

        // Missing enrollment only produces a warning; authenticate is still called below.
        if (fingerprintManager.isHardwareDetected())
            if (!fingerprintManager.hasEnrolledFingerprints())
                Toast.makeText(this, "Register at least one fingerprint in Settings", Toast.LENGTH_LONG).show();

        if(!scanning){
            // A null crypto object detects a finger without binding the result to a key, and a
            // null handler delivers callbacks on the main thread.
            fingerprintManager.authenticate(null, cancellationSignal, 0, authenticationCallback, null);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returns the action code it dispatched, or -1 after stopping the service when the service
     * switch is off. restart is true on the swipe path: it selects KEY_ACTION_SWIPE and is passed
     * on to executeTaskerTask.
     */
    private int startFingerPrintAction(boolean restart){
        if(!preferences.getBoolean(PrefsFragment.KEY_PREF_SERVICE_SWITCH, false)){
            stopSelf();
            return -1;
        }

        if(preferences.getBoolean("tasker_send_event", false)){
            preferences.getBoolean("tasker_purchased", false);
            boolean purchased = true;
            if(!purchased && !Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID).equals("0123456789abcdef")) {
                Toast.makeText(mContext, mContext.getString(R.string.dialog_pro_not_purchased), Toast.LENGTH_LONG).show();

                Intent tintent = new Intent(mContext, MainActivity.class);
                tintent.putExtra("product", "com.brilelor.fringerprintscannertools.taskersupport");
                tintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(tintent);
            } else {
                // Adds a pass-through message id to the shared requery intent before broadcasting
                // it.
                TaskerPlugin.Event.addPassThroughMessageID(INTENT_REQUEST_REQUERY);

                mContext.sendBroadcast(INTENT_REQUEST_REQUERY);
            }
        }

        // Codes handled: 0 camera, -4 shortcut, 1 torch, -5 home screen, 2 app, -3 Tasker task, 3
        // screen off, 4 screenshot, 5 floating layout. Any other code runs nothing but is still
        // returned, and an unset key means the camera.
        int action = preferences.getInt(!restart ? PrefsFragment.KEY_ACTION : PrefsFragment.KEY_ACTION_SWIPE, 0);

        switch (action){
            case 0:
                launchCamera(mContext);
                break;
            case -4:
                openShortcut(mContext);
                break;
            case 1:
                toggleTorch();
                break;
            case -5:
                // Goes to the launcher's home screen, then calls
                // FingerprintDetectionActivity.startActivity after the same 1.2-second delay used
                // by openShortcut.
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startMain);

                new CountDownTimer(1200, 1200){
                    @Override
                    public void onTick(long l) {

                    }
                    @Override
                    public void onFinish() {
                        FingerprintDetectionActivity.startActivity(mContext);
                    }
                }.start();
                break;
            case 2:
                launchApp(mContext);
                break;
            case -3:
                executeTaskerTask(mContext, restart);
                break;
            case 3:
                // Action 3 works as a toggle: while BlackActivity is running it is ended, through
                // stopService on Android 8 and later or through its finish broadcast on older
                // versions; otherwise the screen is turned off.
                if(BlackActivity.isRunning){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        stopService(new Intent(mContext, BlackActivity.class));
                    } else {
                        sendBroadcast(new Intent(BlackActivity.BROADCAST_FINISH_BLACK_ACTIVITY));
                    }
                } else {
                    turnOffScreen(mContext);
                }
                break;
            case 4:
                // The screenshot activity starts first, and
                // FingerprintDetectionActivity.startActivity is called 1.2 seconds later.
                takeScreenshot(mContext);

                new CountDownTimer(1200, 1200){
                    @Override
                    public void onTick(long l) {

                    }
                    @Override
                    public void onFinish() {
                        FingerprintDetectionActivity.startActivity(mContext);
                    }
                }.start();
                break;
            case 5:
                // Any black screen is closed before the floating layout service starts. The
                // service is started in the foreground on Android 8 and later, where background
                // starts are restricted.
                if(BlackActivity.isRunning){
                    sendBroadcast(new Intent(BlackActivity.BROADCAST_FINISH_BLACK_ACTIVITY));
                }

                Intent floatingActionService = new Intent(mContext, FloatingActionLayoutService.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(floatingActionService);
                } else {
                    startService(floatingActionService);
                }
                break;
        }
        return action;
    }

    private void stopListening(){
        // Acts only when every check in isFingerScannerAvailableAndSet passes; each failed check
        // shows its own toast and leaves the signal untouched.
        if(isFingerScannerAvailableAndSet()) {

            try {
                cancellationSignal.cancel();
                // Setting the signal to null makes the next setupFingerprintScanner call create a
                // new one.
                cancellationSignal = null;
            } catch (Exception exception) {
                exception.printStackTrace();
            }

        }
    }

    public static void stopService(Context context){
        context.stopService(new Intent(context, FingerprintDetectionService.class));
    }

    /**
     * NEW_DOCUMENT together with NEW_TASK gives CreateScreenshotActivity its own task entry, apart
     * from whatever app is in front.
     */
    public static void takeScreenshot(Context context){
        Intent intent = new Intent(context, CreateScreenshotActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Sets the first camera's torch to the opposite of the stored state. Any failure is printed
     * and the torch is left as it was, for example an empty camera list that throws
     * ArrayIndexOutOfBoundsException or a camera in use.
     */
    private void toggleTorch(){
        try {
            boolean torchOn = preferences.getBoolean(PREF_TORCH_ON, false);
            CameraManager cameraManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            cameraManager.registerTorchCallback(torchCallback, null);
            String[] cameraDeviceIds = cameraManager.getCameraIdList();
            cameraManager.setTorchMode(cameraDeviceIds[0], !torchOn);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on an AsyncTask worker thread and picks one of three screen-off methods from
     * KEY_SCREEN_OFF_METHOD: 0 timeout trick, 1 device-admin lock, 2 root power-button press. Any
     * other value does nothing.
     */
    public static void turnOffScreen(final Context mContext){
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... voids){
                SharedPreferences preferences = mContext.getSharedPreferences(mContext.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
                int turnScreenOffMethod = preferences.getInt(PrefsFragment.KEY_SCREEN_OFF_METHOD, 0);

                switch (turnScreenOffMethod){
                    case 0:
                        if (Settings.System.canWrite(mContext)) {

                            // The current timeout is saved before it is overwritten, so
                            // screenOffReceiver can restore it later; 30000 ms is used when it
                            // cannot be read.
                            int screenOffTimeoutTimer = Settings.System.getInt(mContext.getContentResolver(),
                                    Settings.System.SCREEN_OFF_TIMEOUT,
                                    30000);

                            preferences.edit().putInt(PrefsFragment.KEY_SCREEN_TIMEOUT, screenOffTimeoutTimer).apply();

                            // A timeout of 0 lets the system switch the screen off almost at once,
                            // while BlackActivity is started through the service start calls.
                            Settings.System.putInt(mContext.getContentResolver(),
                                    Settings.System.SCREEN_OFF_TIMEOUT,
                                    0);

                            Intent intent = new Intent(mContext, BlackActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                mContext.startForegroundService(intent);
                            } else {
                                mContext.startService(intent);
                            }
                        } else {
                            // Without the write-settings grant nothing is changed; the user is
                            // only sent to the permission screen.
                            PrefsFragment.openAndroidPermissionsMenu(mContext);
                        }
                        break;
                    case 1:
                        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                        // lockNow needs this app's admin receiver to be active; otherwise
                        // DevicePolicyActivity.startActivity is called instead.
                        if (devicePolicyManager.isAdminActive(new ComponentName(mContext, AdminReceiver.class)))
                            devicePolicyManager.lockNow();
                        else
                            DevicePolicyActivity.startActivity(mContext);
                        break;
                    case 2:
                        RootUtil.pressPowerButton();
                        break;
                }
                return null;
            }

        }.execute();
    }

    /**
     * Checks permission, then the manager, then the hardware, then enrollment, in that order. The
     * first check that fails shows its toast and returns false, so at most one toast appears per
     * call.
     */
    public boolean isFingerScannerAvailableAndSet() {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(mContext,
                    "User hasn't granted permission to use Fingerprint",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        if (fingerprintManager == null) {
            Toast.makeText(mContext, "mFingerprintManager is null", Toast.LENGTH_LONG)
                    .show();
            return false;
        }

        if (!fingerprintManager.isHardwareDetected()) {
            Toast.makeText(mContext, "fingerprint hardware not present or not functional",
                    Toast.LENGTH_LONG).show();
            return false;
        }

        if (!fingerprintManager.hasEnrolledFingerprints()) {
            Toast.makeText(mContext, "no fingerprint enrolled/saved", Toast.LENGTH_LONG)
                    .show();
            return false;
        }

        return true;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        scanning = false;
        cancellationSignal.cancel();

        // unregisterReceiver throws for a receiver that was never registered, so the isRegistered
        // guard keeps a service that stopped early from failing here.
        if(isRegistered){
            unregisterReceiver(screenOnReceiver);
            unregisterReceiver(screenOffReceiver);
            unregisterReceiver(accessibilityReceiver);
        }
        ((CameraManager) getSystemService(Context.CAMERA_SERVICE)).unregisterTorchCallback(torchCallback);

        if(preferences.getBoolean(PrefsFragment.KEY_PREF_SERVICE_SWITCH, false)){
            FingerprintDetectionActivity.startActivity(mContext);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Sent both here and at the end of the method, so FingerprintDetectionActivity is told to
        // finish before setup and again after it.
        sendBroadcast(new Intent(FingerprintDetectionActivity.BROADCAST_FINISH_ACTIVITY));

        preferences = getSharedPreferences(getPackageName() + "_preferences", MODE_MULTI_PROCESS);

        mContext = this;

        if (cancellationSignal == null) {
            cancellationSignal = new CancellationSignal();
        }

        // When the service switch is off, the service cancels any pending signal and stops without
        // going foreground or registering receivers.
        if(!preferences.getBoolean(PrefsFragment.KEY_PREF_SERVICE_SWITCH, false)){
            if(!cancellationSignal.isCanceled())
                cancellationSignal.cancel();
            stopSelf();
            return START_NOT_STICKY;
        }

        startForegroundService(mContext.getString(R.string.fingerprint_detection_foreground_message),
                "FingerPrintSTDetectionService",
                NOTIFICATION_ID,
                this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);

        // Registration happens only on the first start; the flag is set even on later starts,
        // which is harmless because it never goes back to false.
        if(!isRegistered){
            registerReceiver(screenOnReceiver, filter);
            registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
            registerReceiver(accessibilityReceiver, new IntentFilter(PrefsFragment.KEY_EXPANDED));
        }
        isRegistered = true;

        // The manager is fetched before setupFingerprintScanner, which needs it for the hardware
        // and enrollment checks and for authenticate.
        fingerprintManager = getSystemService(FingerprintManager.class);

        setupFingerprintScanner();



        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // BackgroundService is started alongside this service, in the foreground on Android 8
            // and later, where background service starts are restricted.
            mContext.startForegroundService(new Intent(mContext, BackgroundService.class));
        } else {
            mContext.startService(new Intent(mContext, BackgroundService.class));
        }

        sendBroadcast(new Intent(FingerprintDetectionActivity.BROADCAST_FINISH_ACTIVITY));

        return super.onStartCommand(intent, flags, startId);
    }
}
