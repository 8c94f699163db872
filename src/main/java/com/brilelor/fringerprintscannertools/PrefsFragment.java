package com.brilelor.fringerprintscannertools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.Settings;

import com.brilelor.fringerprintscannertools.service.FingerprintDetectionService;

import java.util.List;

/**
 * The app's settings, shown by MainActivity, kept in the file the services read
 * (getPackageName() + "_preferences").
 */
public class PrefsFragment extends PreferenceFragment {
    public static final String
            KEY_PREF_SERVICE_SWITCH = "pref_service_switch",
            KEY_ACTION = "action",
            KEY_ACTION_SWIPE = "action_swipe",
            KEY_NEED_AUTHENTICATION = "need_authentication",
            KEY_SCREEN_OFF_METHOD = "screen_off_method",
            KEY_SCREEN_TIMEOUT = "screen_timeout",
            KEY_APP_LAUNCH_PACKAGE_NAME = "app_launch_package_name",
            KEY_APP_LAUNCH_PACKAGE_NAME_SWIPE = "app_launch_package_name_swipe",
            KEY_TASKER_TASK = "tasker_task",
            KEY_TASKER_TASK_SWIPE = "tasker_task_swipe",
            KEY_SHORTCUT = "shortcut",
            KEY_EXPANDED = "expanded";

    private static final int REQUEST_PICK_SHORTCUT = 1, REQUEST_CREATE_SHORTCUT = 2;

    private SharedPreferences prefs;

    public static void startFingerprintDetection(Context context) {
        Intent intent = new Intent(context, FingerprintDetectionService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void openAndroidPermissionsMenu(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean canDrawOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        final Context context = getActivity();
        prefs = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

        findPreference(KEY_PREF_SERVICE_SWITCH).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Stored before the service starts, as the service reads it first thing.
                prefs.edit().putBoolean(KEY_PREF_SERVICE_SWITCH, (Boolean) newValue).apply();
                if ((Boolean) newValue)
                    startFingerprintDetection(context);
                else
                    FingerprintDetectionService.stopService(context);
                return true;
            }
        });

        // The service reads these with getInt, so they are stored as ints, not as the list's strings.
        Preference.OnPreferenceChangeListener intListener = new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                prefs.edit().putInt(preference.getKey(), Integer.parseInt(newValue.toString())).apply();
                return true;
            }
        };
        for (String key : new String[]{KEY_ACTION, KEY_ACTION_SWIPE, KEY_SCREEN_OFF_METHOD}) {
            ListPreference list = (ListPreference) findPreference(key);
            list.setValue(String.valueOf(prefs.getInt(key, 0)));
            list.setOnPreferenceChangeListener(intListener);
        }

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        CharSequence[] labels = new CharSequence[apps.size()], packageNames = new CharSequence[apps.size()];
        for (int i = 0; i < apps.size(); i++) {
            labels[i] = apps.get(i).loadLabel(packageManager);
            packageNames[i] = apps.get(i).activityInfo.packageName;
        }
        for (String key : new String[]{KEY_APP_LAUNCH_PACKAGE_NAME, KEY_APP_LAUNCH_PACKAGE_NAME_SWIPE}) {
            ListPreference list = (ListPreference) findPreference(key);
            list.setEntries(labels);
            list.setEntryValues(packageNames);
        }

        findPreference(KEY_SHORTCUT).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent pick = new Intent(Intent.ACTION_PICK_ACTIVITY);
                pick.putExtra(Intent.EXTRA_INTENT, new Intent(Intent.ACTION_CREATE_SHORTCUT));
                startActivityForResult(pick, REQUEST_PICK_SHORTCUT);
                return true;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK || data == null)
            return;
        if (requestCode == REQUEST_PICK_SHORTCUT) {
            // The picked app's shortcut activity makes the shortcut and hands it back.
            startActivityForResult(data, REQUEST_CREATE_SHORTCUT);
        } else if (requestCode == REQUEST_CREATE_SHORTCUT) {
            Intent shortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
            prefs.edit().putString(KEY_SHORTCUT, shortcut.toUri(0)).apply();
        }
    }
}
