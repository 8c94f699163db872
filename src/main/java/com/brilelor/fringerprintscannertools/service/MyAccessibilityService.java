/*
 * Turns window-state-change accessibility events into broadcasts whose action and boolean extra
 * share the PrefsFragment.KEY_EXPANDED key. The extra is true when the window comes from system UI
 * or this app and its class is FrameLayout or the detection activity, and false for any other
 * window. Events closer together than the throttle interval are dropped.
 */
package com.brilelor.fringerprintscannertools.service;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.brilelor.fringerprintscannertools.PrefsFragment;

public class MyAccessibilityService extends AccessibilityService {
    /**
     * Time of the last event that passed the throttle; starting at 0 lets the first event through.
     */
    long eventTime=0;
    private SharedPreferences preferences;

    @Override
    public void onAccessibilityEvent(AccessibilityEvent accessibilityEvent) {
        // Ignore events arriving within 500 ms of the last handled one
        if (accessibilityEvent.getEventTime() > (eventTime + 500L)){
            Log.e("event",accessibilityEvent.toString());
            Intent i = new Intent(PrefsFragment.KEY_EXPANDED);
            // Package and class are checked independently, so this app's FrameLayout also counts
            // as expanded.
            if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && (accessibilityEvent.getPackageName().equals("com.android.systemui") || accessibilityEvent.getPackageName().equals("com.brilelor.fringerprintscannertools"))  && (accessibilityEvent.getClassName().equals("android.widget.FrameLayout") || accessibilityEvent.getClassName().equals("com.brilelor.fringerprintscannertools.activity.FingerprintDetectionActivity"))){
                i.putExtra(PrefsFragment.KEY_EXPANDED, true);
                sendBroadcast(i);
                Log.e("eewr","EXPANDED=TRUE");
            } else if (accessibilityEvent.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED){
                i.putExtra(PrefsFragment.KEY_EXPANDED, false);
                sendBroadcast(i);
                Log.e("eewr","EXPANDED=FALSE");
            }
            // Set for every event past the throttle, including non-window types, so those also
            // suppress window changes for the next 500 ms.
            eventTime = accessibilityEvent.getEventTime();
        }

    }

    @Override
    public void onInterrupt() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Opens the default preferences file, named after the package plus "_preferences".
        preferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

    }
}
