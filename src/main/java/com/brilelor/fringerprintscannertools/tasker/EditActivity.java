/*
 * Edit screen for the Locale/Tasker plugin: it hosts PrefsFragment and, when finished without
 * cancelling, returns the plugin bundle built from the fragment's chosen action together with a
 * readable blurb. The fragment is created in onCreate, and finish reads from it, so that order is
 * required.
 */
package com.brilelor.fringerprintscannertools.tasker;

import android.content.Intent;
import android.os.Bundle;

import com.brilelor.fringerprintscannertools.R;
import com.brilelor.fringerprintscannertools.tasker.bundle.PluginBundleManager;

public class EditActivity extends AbstractPluginActivity {
    PrefsFragment prefsFragment;
    String[] mExtra;
    @Override
    public void finish() {
        if (!isCanceled()) {
            final Intent resultIntent = new Intent();
            // The bundle and blurb use the fragment's in-memory values, which its listeners update
            // as the user changes settings.
            final Bundle resultBundle = PluginBundleManager.generateBundle(getApplicationContext(), prefsFragment.getFingerprintChangeAction());
            // These are the extra keys the Locale plugin protocol uses for the stored bundle and
            // its summary text.
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
            resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", generateBlurb());
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    /**
     * For example, CHANGE_EVENT_TURN_ON with sending enabled gives "<fire action description>:
     * <turn on> <app name>", a blank line, then "<send event title>: true". Unknown values show
     * the do-nothing text.
     */
    String generateBlurb() {
        String action = getString(R.string.tasker_fire_action_description) + ": ";
        switch (prefsFragment.getFingerprintChangeAction()) {
            case PrefsFragment.CHANGE_EVENT_DO_NOTHING:
                action += getString(R.string.tasker_fire_action_do_nothing);
                break;
            case PrefsFragment.CHANGE_EVENT_TURN_ON:
                action += getString(R.string.tasker_fire_action_turn_on)
                        + " " + getString(R.string.app_name);
                break;
            case PrefsFragment.CHANGE_EVENT_TURN_OFF:
                action += getString(R.string.tasker_fire_action_turn_off)
                        + " " + getString(R.string.app_name);
                break;
            default:
                action += getString(R.string.tasker_fire_action_do_nothing);
                break;
        }
        action += "\n\n";

        action += getString(R.string.send_fingerprint_event_title) + ": "
                    + prefsFragment.isSendEvent();
                return action;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefsFragment = new PrefsFragment();
        final Intent intent = getIntent();
        final Bundle localeBundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");

        // The incoming bundle is read only on a fresh launch, not when the activity is recreated
        // from saved state.
        if (null == savedInstanceState) {
            if (localeBundle != null) {

                mExtra = localeBundle.getStringArray("Extra");
            }
        }

        setTitle("Settings");
        setContentView(R.layout.activity_edit);
        getFragmentManager().beginTransaction().replace(android.R.id.content, prefsFragment, "" ).commit();
    }

}
