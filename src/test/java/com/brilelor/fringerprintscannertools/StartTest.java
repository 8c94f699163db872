package com.brilelor.fringerprintscannertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
}
