package com.brilelor.fringerprintscannertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.SwitchPreference;

import org.robolectric.RuntimeEnvironment;

import com.brilelor.fringerprintscannertools.activity.MainActivity;
import com.brilelor.fringerprintscannertools.service.FingerprintDetectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

    @Test
    public void launcherShowsSettingsAndSwitchesDetectionOnAndOff() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PrefsFragment settings = (PrefsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        SwitchPreference serviceSwitch = (SwitchPreference) settings.findPreference(PrefsFragment.KEY_PREF_SERVICE_SWITCH);

        serviceSwitch.performClick(settings.getPreferenceScreen());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FingerprintDetectionService.class.getName(), started.getComponent().getClassName());
        FingerprintDetectionService service = Robolectric.buildService(FingerprintDetectionService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        serviceSwitch.performClick(settings.getPreferenceScreen());
        assertFalse(prefs.getBoolean(PrefsFragment.KEY_PREF_SERVICE_SWITCH, true));
        assertEquals(FingerprintDetectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void settingsStoreIntsAndThePickedShortcut() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PrefsFragment settings = (PrefsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        for (String key : new String[]{PrefsFragment.KEY_ACTION, PrefsFragment.KEY_ACTION_SWIPE, PrefsFragment.KEY_SCREEN_OFF_METHOD}) {
            ListPreference list = (ListPreference) settings.findPreference(key);
            String value = list.getEntryValues()[2].toString();
            assertTrue(list.getOnPreferenceChangeListener().onPreferenceChange(list, value));
            assertEquals(2, prefs.getInt(key, 0));
        }
        ListPreference action = (ListPreference) settings.findPreference(PrefsFragment.KEY_ACTION);
        action.getOnPreferenceChangeListener().onPreferenceChange(action, "-3");
        assertEquals(-3, prefs.getInt(PrefsFragment.KEY_ACTION, 0));
        // reopened, the list shows the stored int
        settings = (PrefsFragment) Robolectric.setupActivity(MainActivity.class).getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("-3", ((ListPreference) settings.findPreference(PrefsFragment.KEY_ACTION)).getValue());
        activity = (MainActivity) settings.getActivity();

        settings.findPreference(PrefsFragment.KEY_SHORTCUT).performClick(settings.getPreferenceScreen());
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK_ACTIVITY, pick.getAction());
        assertEquals(Intent.ACTION_CREATE_SHORTCUT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent creator = new Intent(Intent.ACTION_CREATE_SHORTCUT).setClassName("com.example.app", "com.example.app.Shortcuts");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, creator);
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.app.Shortcuts", create.getComponent().getClassName());
        Intent shortcut = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page"));
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut));
        FingerprintDetectionService.openShortcut(app);
        assertEquals(shortcut.getData(), shadowOf(app).getNextStartedActivity().getData());
    }
}
