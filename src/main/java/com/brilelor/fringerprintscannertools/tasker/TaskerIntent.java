package com.brilelor.fringerprintscannertools.tasker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * The broadcast that asks Tasker to run a task by its name.
 */
public class TaskerIntent extends Intent {
    public static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    public static final String EXTRA_TASK_NAME = "task_name";
    public static final String PERMISSION_RUN_TASKS = "net.dinglisch.android.tasker.PERMISSION_RUN_TASKS";

    public enum Status {OK, NotInstalled, NoPermission}

    public TaskerIntent(String taskName) {
        super(ACTION_TASK);
        putExtra(EXTRA_TASK_NAME, taskName);
    }

    public static Status testStatus(Context context) {
        if (context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION_TASK), 0).isEmpty())
            return Status.NotInstalled;
        if (context.checkCallingOrSelfPermission(PERMISSION_RUN_TASKS) != PackageManager.PERMISSION_GRANTED)
            return Status.NoPermission;
        return Status.OK;
    }
}
