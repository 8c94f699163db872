/*
 * Robolectric tests for the Tasker plugin. First, EditActivity is opened with the plugin
 * edit-setting action, and its result bundle and blurb are checked. Then BackgroundService
 * receives fire-setting broadcasts, and the tests check the detection switch and the starts and
 * stops of FingerprintDetectionService. The bundle from PluginBundleManager carries the chosen
 * change action from the edit side to the fire side. An unqualified PrefsFragment resolves to this
 * package's class, so the app-wide one is written out in full.
 */
package com.brilelor.fringerprintscannertools.tasker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;

import com.brilelor.fringerprintscannertools.service.FingerprintDetectionService;
import com.brilelor.fringerprintscannertools.tasker.bundle.PluginBundleManager;
import com.brilelor.fringerprintscannertools.tasker.receiver.BackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TaskerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both the edit screen and the fire handling leave the state checked here in this default
     * preferences file.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

    private EditActivity edit() {
        // The edit-setting action is the one a plugin host sends to open a plugin's settings
        // screen; setup drives the activity through to resumed.
        return Robolectric.buildActivity(EditActivity.class,
                new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")).setup().get();
    }

    @Test
    public void editScreenReturnsTheChosenActionAndBlurb() {
        EditActivity activity = edit();
        ListPreference change = (ListPreference) activity.prefsFragment.findPreference("fingerprintChangeEvent");
        // Calling the listener directly applies the choice as if the user had picked turn-on,
        // without opening the list.
        change.getOnPreferenceChangeListener().onPreferenceChange(change, PrefsFragment.CHANGE_EVENT_TURN_ON);
        // Finishing after a choice is made sets RESULT_OK with the bundle and the blurb.
        activity.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(PrefsFragment.CHANGE_EVENT_TURN_ON, result.getBundleExtra(BackgroundService.EXTRA_BUNDLE)
                .getString(PluginBundleManager.BUNDLE_EXTRA_STRING_ACTION));
        // the event is sent only once the switch is on, as the detection service reads it
        assertEquals("Fingerprint detection: Turn on Fingerprint Actions\n\nSend fingerprint event: false",
                result.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

        activity = edit();
        // Clicking the toggle stores true under PREF_TASKER_SEND_EVENT; a new edit screen then
        // reads back both that value and the earlier turn-on choice.
        activity.prefsFragment.findPreference("sendFingerprintEvent").performClick(activity.prefsFragment.getPreferenceScreen());
        assertTrue(prefs.getBoolean(PrefsFragment.PREF_TASKER_SEND_EVENT, false));
        activity = edit();
        assertTrue(activity.prefsFragment.isSendEvent());
        assertEquals(PrefsFragment.CHANGE_EVENT_TURN_ON, activity.prefsFragment.getFingerprintChangeAction());

        // The first options menu item finishes the screen with RESULT_CANCELED and no result
        // intent.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    private void fire(String action) {
        app.sendBroadcast(new Intent(BackgroundService.ACTION_FIRE_SETTING)
                .putExtra(BackgroundService.EXTRA_BUNDLE, PluginBundleManager.generateBundle(app, action)));
        // Idling delivers the broadcast and runs the receiver's work before fire returns.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fireSettingTurnsDetectionOnAndOff() {
        // The service is created first, so it exists when the broadcasts arrive.
        Robolectric.buildService(BackgroundService.class).create();
        fire(PrefsFragment.CHANGE_EVENT_TURN_ON);
        assertTrue(prefs.getBoolean(com.brilelor.fringerprintscannertools.PrefsFragment.KEY_PREF_SERVICE_SWITCH, false));
        // Only the first started service is checked; the empty loop drains the rest, so the
        // do-nothing step can assert that nothing new started.
        Intent started = shadowOf(app).getNextStartedService();
        while (shadowOf(app).getNextStartedService() != null) ;
        assertEquals(FingerprintDetectionService.class.getName(), started.getComponent().getClassName());

        // Do-nothing keeps the switch on and neither starts nor stops any service.
        fire(PrefsFragment.CHANGE_EVENT_DO_NOTHING);
        assertTrue(prefs.getBoolean(com.brilelor.fringerprintscannertools.PrefsFragment.KEY_PREF_SERVICE_SWITCH, false));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStoppedService());

        // Turn-off clears the switch and stops FingerprintDetectionService.
        fire(PrefsFragment.CHANGE_EVENT_TURN_OFF);
        assertFalse(prefs.getBoolean(com.brilelor.fringerprintscannertools.PrefsFragment.KEY_PREF_SERVICE_SWITCH, true));
        assertEquals(FingerprintDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
