package com.brilelor.fringerprintscannertools.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.StatusBarManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.camera2.CameraManager;
import android.hardware.fingerprint.FingerprintManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.brilelor.fringerprintscannertools.AdminReceiver;
import com.brilelor.fringerprintscannertools.BootReceiver;
import com.brilelor.fringerprintscannertools.PrefsFragment;
import com.brilelor.fringerprintscannertools.R;
import com.brilelor.fringerprintscannertools.activity.BlackActivity;
import com.brilelor.fringerprintscannertools.activity.CreateScreenshotActivity;
import com.brilelor.fringerprintscannertools.activity.DevicePolicyActivity;
import com.brilelor.fringerprintscannertools.activity.FingerprintDetectionActivity;
import com.brilelor.fringerprintscannertools.tasker.EditActivity;
import com.brilelor.fringerprintscannertools.tasker.TaskerIntent;
import com.brilelor.fringerprintscannertools.tasker.TaskerPlugin;
import com.brilelor.fringerprintscannertools.tasker.receiver.BackgroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
    private FingerprintDetectionService service;

    @Before
    public void setUp() {
        prefs.edit().putBoolean(PrefsFragment.KEY_PREF_SERVICE_SWITCH, true).apply();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setHasEnrolledFingerprints(true);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void startDetection() {
        service = Robolectric.buildService(FingerprintDetectionService.class).create().startCommand(0, 1).get();
        while (shadowOf(app).getNextStartedService() != null) ;
    }

    /** The oldest of the activities started since the last call. */
    private Intent firstStartedActivity() {
        Intent first = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            first = next;
        return first;
    }

    /** A recognised touch, or a swipe; returns the first activity it started. */
    private Intent touch(int action, boolean swipe) {
        prefs.edit().putInt(swipe ? PrefsFragment.KEY_ACTION_SWIPE : PrefsFragment.KEY_ACTION, action).apply();
        if (service == null)
            startDetection();
        else // as FingerprintDetectionActivity does after each touch
            service.onStartCommand(null, 0, 1);
        firstStartedActivity();
        while (shadowOf(app).getNextStartedService() != null) ;
        if (swipe)
            service.authenticationCallback.onAuthenticationHelp(5, "swipe");
        else
            ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        ShadowLooper.idleMainLooper();
        return firstStartedActivity();
    }

    @Test
    public void bootStartsDetectionWhichStopsItselfWhenSwitchedOff() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(FingerprintDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        prefs.edit().putBoolean(PrefsFragment.KEY_PREF_SERVICE_SWITCH, false).apply();
        service = Robolectric.buildService(FingerprintDetectionService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void detectionRunsInForegroundListensAndStartsTaskerService() {
        service = Robolectric.buildService(FingerprintDetectionService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Intent.CATEGORY_HOME, touch(-5, false).getCategories().iterator().next());
    }

    static void installApp(Application app, String packageName) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void touchesRunTheActionChosenForThem() throws Exception {
        installApp(app, "com.example.touch");
        installApp(app, "com.example.swipe");
        prefs.edit().putString(PrefsFragment.KEY_APP_LAUNCH_PACKAGE_NAME, "com.example.touch")
                .putString(PrefsFragment.KEY_APP_LAUNCH_PACKAGE_NAME_SWIPE, "com.example.swipe").apply();
        assertEquals("com.example.touch", touch(2, false).getComponent().getPackageName());
        assertEquals("com.example.swipe", touch(2, true).getComponent().getPackageName());

        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        service.onStartCommand(null, 0, 1);
        fingerprints.authenticationFails();
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.touch", firstStartedActivity().getComponent().getPackageName());
        prefs.edit().putBoolean(PrefsFragment.KEY_NEED_AUTHENTICATION, true).apply();
        service.onStartCommand(null, 0, 1);
        fingerprints.authenticationFails();
        ShadowLooper.idleMainLooper();
        assertEquals(FingerprintDetectionActivity.class.getName(), firstStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cameraTorchScreenshotDialogAndShortcut() {
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, touch(0, false).getAction());

        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        touch(1, false);
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
        assertTrue(prefs.getBoolean(FingerprintDetectionService.PREF_TORCH_ON, false));
        touch(1, false);
        assertFalse(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));

        assertEquals(CreateScreenshotActivity.class.getName(), touch(4, false).getComponent().getClassName());
        touch(5, false);
        assertEquals(FloatingActionLayoutService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // a shortcut picked in the settings opens (StartTest); none picked:
        assertEquals(FingerprintDetectionActivity.class.getName(), touch(-4, false).getComponent().getClassName());
        assertEquals(app.getString(R.string.no_shortcut_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenshotActivityClosesWhenCaptureIsRefused() {
        CreateScreenshotActivity activity = Robolectric.setupActivity(CreateScreenshotActivity.class);
        Intent consent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(consent);
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void screenOffByOverlaySavesTimeoutAndTheFinishBroadcastRestoresIt() {
        allowWriteSettings(true);
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        touch(3, false);
        assertEquals(120000, prefs.getInt(PrefsFragment.KEY_SCREEN_TIMEOUT, 0));
        assertEquals(0, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        Intent overlay = shadowOf(app).getNextStartedService();
        assertEquals(BlackActivity.class.getName(), overlay.getComponent().getClassName());

        BlackActivity black = Robolectric.buildService(BlackActivity.class, overlay).create().startCommand(0, 1).get();
        assertEquals(1, ((ShadowWindowManagerImpl) Shadow.extract(black.getSystemService(WindowManager.class))).getViews().size());
        touch(3, false);
        assertEquals(BlackActivity.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        app.sendBroadcast(new Intent(BlackActivity.BROADCAST_FINISH_BLACK_ACTIVITY));
        ShadowLooper.idleMainLooper();
        assertEquals(120000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertTrue(shadowOf(black).isStoppedBySelf());
        black.onDestroy();

        allowWriteSettings(false);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, touch(3, false).getAction());
    }

    @Test
    public void screenOffRestoresTimeoutOnlyForOverlayOrDialog() {
        startDetection();
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 120000);
        prefs.edit().putInt(PrefsFragment.KEY_ACTION, 0).putInt(PrefsFragment.KEY_SCREEN_TIMEOUT, 45000).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(120000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
        prefs.edit().putInt(PrefsFragment.KEY_ACTION, 3).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertEquals(45000, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }

    @Test
    public void screenOffByDeviceAdminLocksOrAsksForRights() {
        prefs.edit().putInt(PrefsFragment.KEY_SCREEN_OFF_METHOD, 1).apply();
        assertEquals(DevicePolicyActivity.class.getName(), touch(3, false).getComponent().getClassName());
        KeyguardManager keyguard = app.getSystemService(KeyguardManager.class);
        assertFalse(keyguard.isKeyguardLocked());

        DevicePolicyActivity refused = Robolectric.setupActivity(DevicePolicyActivity.class);
        Intent request = shadowOf(refused).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        shadowOf(refused).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.toast_msg_device_admin_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(FingerprintDetectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(keyguard.isKeyguardLocked());

        DevicePolicyActivity granted = Robolectric.setupActivity(DevicePolicyActivity.class);
        shadowOf(granted).receiveResult(shadowOf(granted).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertTrue(keyguard.isKeyguardLocked());
        assertTrue(granted.isFinishing());
    }

    @Test
    public void screenOffByDeviceAdminLocksWhenAdminIsActive() {
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        prefs.edit().putInt(PrefsFragment.KEY_SCREEN_OFF_METHOD, 1).apply();
        touch(3, false);
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
    }

    @Test
    public void screenOffByRootPressesThePowerKey() throws Exception {
        prefs.edit().putInt(PrefsFragment.KEY_SCREEN_OFF_METHOD, 2).apply();
        Files.deleteIfExists(Paths.get(System.getenv("SU_LOG")));
        touch(3, false);
        assertEquals("-c input keyevent 26", Files.readString(Paths.get(System.getenv("SU_LOG"))).trim());
    }

    @Test
    public void accessibilityReportsTheExpandedPanelToDetection() {
        startDetection();
        MyAccessibilityService accessibility = Robolectric.setupService(MyAccessibilityService.class);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.systemui");
        event.setClassName("android.widget.FrameLayout");
        event.setEventTime(1000);
        accessibility.onAccessibilityEvent(event);
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean(PrefsFragment.KEY_EXPANDED, false));
        event.setPackageName("com.example.other");
        event.setEventTime(2000);
        accessibility.onAccessibilityEvent(event);
        ShadowLooper.idleMainLooper();
        assertFalse(prefs.getBoolean(PrefsFragment.KEY_EXPANDED, true));
    }

    @Implements(StatusBarManager.class)
    public static class RecordingStatusBarManager extends ShadowStatusBarManager {
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected void expandNotificationsPanel() {
            calls.add("notifications");
        }

        @Implementation
        protected void expandSettingsPanel() {
            calls.add("quick settings");
        }

        @Implementation
        protected void collapsePanels() {
            calls.add("collapse");
        }
    }

    @Test
    @Config(shadows = RecordingStatusBarManager.class)
    public void notificationPanelExpandsAndCollapses() {
        RecordingStatusBarManager.calls.clear();
        FingerprintDetectionService.expandNotificationPanel(app, true);
        FingerprintDetectionService.expandNotificationPanel(app, false);
        FingerprintDetectionService.collapseNotificationPanel(app);
        assertEquals(Arrays.asList("notifications", "quick settings", "collapse"), RecordingStatusBarManager.calls);
    }

    @Test
    public void taskerTaskIsSentWhenTaskerIsThere() throws Exception {
        assertNull(touch(-3, false).getPackage());
        assertEquals("Tasker error: NotInstalled", ShadowToast.getTextOfLatestToast());

        ResolveInfo tasker = new ResolveInfo();
        tasker.activityInfo = new ActivityInfo();
        tasker.activityInfo.packageName = "net.dinglisch.android.taskerm";
        tasker.activityInfo.name = "net.dinglisch.android.taskerm.ReceiverStub";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(TaskerIntent.ACTION_TASK), tasker);
        touch(-3, false);
        assertEquals("Tasker error: NoPermission", ShadowToast.getTextOfLatestToast());

        shadowOf(app).grantPermissions(TaskerIntent.PERMISSION_RUN_TASKS);
        touch(-3, false);
        assertEquals(app.getString(R.string.toast_tasker_no_task), ShadowToast.getTextOfLatestToast());
        prefs.edit().putString(PrefsFragment.KEY_TASKER_TASK, "Touched").putString(PrefsFragment.KEY_TASKER_TASK_SWIPE, "Swiped").apply();
        touch(-3, false);
        touch(-3, true);
        List<String> tasks = new ArrayList<>();
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            if (TaskerIntent.ACTION_TASK.equals(broadcast.getAction()))
                tasks.add(broadcast.getStringExtra(TaskerIntent.EXTRA_TASK_NAME));
        assertEquals(Arrays.asList("Touched", "Swiped"), tasks);
    }

    private int queryCondition(Intent query) {
        final int[] result = {0};
        app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultCode();
            }
        }, null, 0, null, null);
        ShadowLooper.idleMainLooper();
        return result[0];
    }

    @Test
    public void touchSendsTaskerEventWhichTheQueryFindsSatisfied() {
        prefs.edit().putBoolean("tasker_send_event", true).apply();
        touch(-5, false);
        Intent requery = null;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(broadcast.getAction()))
                requery = broadcast;
        assertEquals(EditActivity.class.getName(), requery.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));

        Robolectric.buildService(BackgroundService.class).create();
        Intent query = new Intent(BackgroundService.ACTION_QUERY_CONDITION);
        assertEquals(BackgroundService.RESULT_CONDITION_UNSATISFIED, queryCondition(query));
        query.putExtra(TaskerPlugin.EXTRA_PASS_THROUGH_DATA, requery.getBundleExtra(TaskerPlugin.EXTRA_PASS_THROUGH_DATA));
        assertEquals(BackgroundService.RESULT_CONDITION_SATISFIED, queryCondition(query));
    }
}
