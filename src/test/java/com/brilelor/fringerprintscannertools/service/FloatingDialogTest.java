/*
 * Robolectric tests for the floating action dialog service: each test starts
 * FloatingActionLayoutService, finds the view it added through the shadow window manager, clicks
 * buttons and checks the activities, toasts and system state that follow. Whether a purchase
 * succeeds comes from the static paid flag in Billing, which purchase returns unchanged.
 * setStorePaid flips that flag by reflection and tearDown puts it back, so all tests share it and
 * none may leave it set. Preferences are read from the package's default preferences file.
 */
package com.brilelor.fringerprintscannertools.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.Billing;
import com.brilelor.fringerprintscannertools.AdminReceiver;
import com.brilelor.fringerprintscannertools.PrefsFragment;
import com.brilelor.fringerprintscannertools.R;
import com.brilelor.fringerprintscannertools.activity.CreateScreenshotActivity;
import com.brilelor.fringerprintscannertools.activity.MainActivity;
import com.brilelor.fringerprintscannertools.activity.RequestOverlayPermission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetectionTest.RecordingStatusBarManager.class)
public class FloatingDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The package name plus "_preferences" is the default preferences file name, so these
     * assertions read the same store as the app's preference code.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

    @Before
    public void setUp() {
        // a device always has an id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a7c93b2d468");
        // AsyncTasks run inline on the calling thread, so any background work behind a button
        // finishes before the assertions that follow a press.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() throws Exception {
        // paid is static and outlives this test instance; resetting it keeps a paid test from
        // making later tests see purchases succeed.
        setStorePaid(false);
    }

    private static void setStorePaid(boolean paid) throws Exception {
        Field field = Billing.class.getDeclaredField("paid");
        // The field is private, so access checks are lifted; set gets null as its target because
        // the field is static.
        field.setAccessible(true);
        field.set(null, paid);
    }

    /** Shows the dialog and presses one of its buttons; returns the activity it started first. */
    private Intent press(int button) {
        // Each call builds a fresh service and starts it with flags 0 and start id 1, so every
        // press adds another dialog view.
        FloatingActionLayoutService dialog = Robolectric.buildService(FloatingActionLayoutService.class).create().startCommand(0, 1).get();
        // Views pile up across presses within one test, so the newest one, at the end of the list,
        // is the dialog just shown.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(dialog.getSystemService(WindowManager.class))).getViews();
        views.get(views.size() - 1).findViewById(button).performClick();
        // Clicks post toasts, activity starts and other work to the main looper; idling runs that
        // work before the results are read.
        ShadowLooper.idleMainLooper();
        Intent first = null;
        // The loop empties the started-activity queue, so the next press sees only the activities
        // it starts itself; if nothing was started, null is returned.
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
            first = next;
        return first;
    }

    @Test
    public void withoutOverlayPermissionTheDialogAsksForIt() {
        // Without overlay permission the service stops itself and starts RequestOverlayPermission,
        // which forwards to the system overlay settings screen and finishes.
        ShadowSettings.setCanDrawOverlays(false);
        FloatingActionLayoutService dialog = Robolectric.buildService(FloatingActionLayoutService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(dialog).isStoppedBySelf());
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(RequestOverlayPermission.class.getName(), request.getComponent().getClassName());
        RequestOverlayPermission activity = Robolectric.buildActivity(RequestOverlayPermission.class, request).setup().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpaidButtonsOpenThePurchaseWhichTheStoreRefuses() {
        ShadowSettings.setCanDrawOverlays(true);
        // While unpaid, a button shows the not-purchased toast and opens MainActivity with a
        // product extra naming the action dialog.
        Intent purchase = press(R.id.btnLaunchCamera);
        assertEquals(app.getString(R.string.dialog_pro_not_purchased), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.PRODUCT_ACTION_DIALOG, purchase.getStringExtra("product"));
        // MainActivity asks Billing to buy the product; purchase returns false while paid is
        // unset, so no purchased flag is stored, either for the action dialog or for Tasker.
        Robolectric.buildActivity(MainActivity.class, purchase).setup();
        assertFalse(prefs.getBoolean("action_dialog_purchased", false));
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("product", MainActivity.PRODUCT_TASKER)).setup();
        assertFalse(prefs.getBoolean("tasker_purchased", false));
    }

    @Test
    public void paidButtonsRunTheirActions() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // With paid set, building MainActivity for the action dialog stores its purchased flag,
        // which unlocks the buttons tested below.
        setStorePaid(true);
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("product", MainActivity.PRODUCT_ACTION_DIALOG)).setup();
        assertTrue(prefs.getBoolean("action_dialog_purchased", false));
        DetectionTest.installApp(app, "com.example.touch");
        // the dialog launches the app of the gesture that opened it, whichever that was
        prefs.edit().putString(PrefsFragment.KEY_APP_LAUNCH_PACKAGE_NAME, "com.example.touch")
                .putString(PrefsFragment.KEY_APP_LAUNCH_PACKAGE_NAME_SWIPE, "com.example.touch").apply();
        // Camera "0" gives the flashlight button a camera whose torch it can switch on, and its
        // torch mode is read back below.
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());

        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, press(R.id.btnLaunchCamera).getAction());
        press(R.id.btnFlashlight);
        assertTrue(shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0"));
        // Tasker is not installed here, so the task button ends in the NotInstalled error toast;
        // with no shortcut chosen, the shortcut button shows no_shortcut_selected.
        press(R.id.btnTaskerTask);
        assertEquals("Tasker error: NotInstalled", ShadowToast.getTextOfLatestToast());
        press(R.id.btnShortcut);
        assertEquals(app.getString(R.string.no_shortcut_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(CreateScreenshotActivity.class.getName(), press(R.id.btnScreenshot).getComponent().getClassName());
        assertEquals("com.example.touch", press(R.id.btnLaunchApp).getComponent().getPackageName());
        // Screen-off method 1 is paired with an active device admin, and the check is that the
        // keyguard ends up locked.
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app, AdminReceiver.class));
        prefs.edit().putInt(PrefsFragment.KEY_SCREEN_OFF_METHOD, 1).apply();
        press(R.id.btnScreenOff);
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        // The quick settings button is checked through the calls recorded by the status bar shadow
        // installed in the class config.
        press(R.id.btnExpandQs);
        assertTrue(DetectionTest.RecordingStatusBarManager.calls.contains("quick settings"));
    }
}
