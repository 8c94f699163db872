package com.brilelor.fringerprintscannertools.tasker.bundle;

import android.content.Context;
import android.os.Bundle;

/**
 * The Bundle that Tasker stores for a setting of this plug-in and hands back when it fires.
 */
public final class PluginBundleManager {
    public static final String BUNDLE_EXTRA_STRING_ACTION = "com.brilelor.fringerprintscannertools.extra.STRING_ACTION";

    private PluginBundleManager() {
    }

    public static Bundle generateBundle(Context context, String action) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_EXTRA_STRING_ACTION, action);
        return bundle;
    }
}
