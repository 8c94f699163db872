/*
 * Preference screen for the Tasker plugin with two settings: the action to take on a fingerprint
 * change event, and whether to send an event. Each change is written immediately to the
 * packageName_preferences file and also kept in fields that EditActivity reads through the
 * getters.
 */
package com.brilelor.fringerprintscannertools.tasker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.brilelor.fringerprintscannertools.R;

public class PrefsFragment extends PreferenceFragment {
    /**
     * The three CHANGE_EVENT values are the list's entry values, the strings stored under
     * PREF_TASKER_ACTION, and the cases EditActivity matches; PREF_ keys name the stored entries.
     */
    public static final String
            CHANGE_EVENT_TURN_ON = "CHANGE_EVENT_TURN_ON",
            CHANGE_EVENT_TURN_OFF = "CHANGE_EVENT_TURN_OFF",
            CHANGE_EVENT_DO_NOTHING = "CHANGE_EVENT_DO_NOTHING",
            PREF_TASKER_ACTION = "action_from_tasker",
            PREF_TASKER_SEND_EVENT = "tasker_send_event";

    /**
     * These defaults hold only until onCreate loads stored values. Before onCreate the getters
     * return DO_NOTHING and true; after it, a missing stored flag gives false.
     */
    private String changeAction = CHANGE_EVENT_DO_NOTHING;
    private boolean sendEvent = true;

    public String getFingerprintChangeAction(){
        return changeAction;
    }

    public boolean isSendEvent(){
        return sendEvent;
    }



    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_tasker);
        final Context context = getActivity();
        // Labels line up with values by index: label i belongs to value i, so index 2 is the
        // do-nothing label used as the fallback below.
        final CharSequence[] entries = {getString(R.string.tasker_fire_action_turn_on) + " " + getString(R.string.app_name),
                getString(R.string.tasker_fire_action_turn_off) + " " + getString(R.string.app_name),
                getString(R.string.tasker_fire_action_do_nothing)};
        final CharSequence[] values = {CHANGE_EVENT_TURN_ON, CHANGE_EVENT_TURN_OFF, CHANGE_EVENT_DO_NOTHING};
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        // Looked up by the keys defined in preferences_tasker, which must be a ListPreference and
        // a SwitchPreference for these casts.
        final ListPreference listPreference = (ListPreference) findPreference("fingerprintChangeEvent");

        changeAction = prefs.getString(PREF_TASKER_ACTION, CHANGE_EVENT_DO_NOTHING);
        sendEvent = prefs.getBoolean(PREF_TASKER_SEND_EVENT, false);
        listPreference.setEntries(entries);
        listPreference.setEntryValues(values);
        // Shows the label of the stored value. findIndexOfValue returns -1 for a value outside the
        // three, e.g. an old or corrupt string, and the do-nothing label is shown instead.
        listPreference.setSummary(listPreference.findIndexOfValue(changeAction) >= 0 ?
                    entries[listPreference.findIndexOfValue(changeAction)]:entries[2]);

        listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The field changes at once so EditActivity sees the choice even before the
                // asynchronous apply finishes; returning true lets the list store the value too.
                changeAction = newValue.toString();
                preference.setSummary(listPreference.findIndexOfValue(newValue.toString()) >= 0
                        ? entries[listPreference.findIndexOfValue(newValue.toString())] : entries[2]);
                prefs.edit().putString(PREF_TASKER_ACTION, newValue.toString()).apply();
                return true;
            }
        });

        final SwitchPreference sendEventSwitch = (SwitchPreference) findPreference("sendFingerprintEvent");
        sendEventSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // A SwitchPreference reports its new state as a Boolean, which is kept in the
                // field and saved under PREF_TASKER_SEND_EVENT.
                sendEvent = (Boolean) newValue;
                prefs.edit().putBoolean(PREF_TASKER_SEND_EVENT, sendEvent).apply();
                return true;
            }
        });
    }
}
