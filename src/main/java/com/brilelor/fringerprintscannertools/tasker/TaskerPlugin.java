package com.brilelor.fringerprintscannertools.tasker;

import android.content.Intent;
import android.os.Bundle;

import java.util.Random;

/**
 * Tasker's extensions to the plug-in protocol: a message id passed through a query request and
 * handed back with the query it brings.
 */
public class TaskerPlugin {
    public static final String EXTRA_PASS_THROUGH_DATA = "net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA";
    public static final String BUNDLE_KEY_MESSAGE_ID = "net.dinglisch.android.tasker.MESSAGE_ID";

    public static class Event {

        public static int addPassThroughMessageID(Intent intent) {
            Bundle passThrough = intent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
            if (passThrough == null)
                passThrough = new Bundle();
            int id = new Random().nextInt(Integer.MAX_VALUE);
            passThrough.putInt(BUNDLE_KEY_MESSAGE_ID, id);
            intent.putExtra(EXTRA_PASS_THROUGH_DATA, passThrough);
            return id;
        }

        /**
         * @return the message id the intent passes through, or -1 when it carries none
         */
        public static int retrievePassThroughMessageID(Intent intent) {
            Bundle passThrough = intent.getBundleExtra(EXTRA_PASS_THROUGH_DATA);
            return passThrough == null ? -1 : passThrough.getInt(BUNDLE_KEY_MESSAGE_ID, -1);
        }
    }
}
