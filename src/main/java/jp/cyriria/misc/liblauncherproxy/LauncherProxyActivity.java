/*
 * Acts as a launcher trampoline that brings the app's main activity forward. On start it finds the
 * first of this app's activities whose meta-data sets the boolean "unityplayer.UnityActivity",
 * then asks searchTask for a task whose base activity is that one. If one is found, it either
 * moves that task to the front or starts the task's top component. If neither works, or no task is
 * found, it relaunches the target with a copy of the incoming intent. onPause finishes the proxy,
 * and TopActivityInfo carries the task id and top component from either kind of task record.
 */
package jp.cyriria.misc.liblauncherproxy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

/**
 * LauncherProxy
 *
 * unityplayer.UnityActivity のActivityを META-DATAに持つActivityを ActivityManagerから検索し、
 * あればLAUNCHで起動してフォアグランドタスクを元に戻す.
 * なければ そのActivity に対してLAUNCHで起動する。（LauncherProxy自身が落ちる）
 *
 */
public class LauncherProxyActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();

        final Context appContext = getApplicationContext();
        final PackageManager pm = appContext.getPackageManager();

        ActivityInfo launchActivityInfo = null;

        try {
            // Both flags are needed: without GET_ACTIVITIES the activities array is not filled,
            // and without GET_META_DATA every metaData is null, so nothing would match.
            PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);

            if (pi.activities != null) {
                for (ActivityInfo ai : pi.activities) {
                    if (ai.metaData != null) {
                        // getBoolean yields false when the key is absent, so only an explicit true
                        // qualifies; the break keeps the first match in manifest order.
                        boolean isUnityActivity = ai.metaData.getBoolean("unityplayer.UnityActivity");
                        if (isUnityActivity) {
                            launchActivityInfo = ai;
                            break;
                        }
                    }
                }
            }

        } catch (final PackageManager.NameNotFoundException e) {
            // If the package lookup fails, launchActivityInfo stays null and onStart starts
            // nothing.
            e.printStackTrace();
        }

        if (launchActivityInfo != null) {
            final TopActivityInfo topActivityInfo = searchTask(appContext, launchActivityInfo);
            if (topActivityInfo != null) {

                // moveTaskToFront needs API 11 and the REORDER_TASKS permission, and a task id of
                // -1 cannot be reordered; if any check fails, control drops to the component start
                // below.
                if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    && (topActivityInfo.taskId != -1)
                    && (pm.checkPermission(android.Manifest.permission.REORDER_TASKS, appContext.getPackageName()) == PackageManager.PERMISSION_GRANTED)) {
                    ActivityManager manager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
                    manager.moveTaskToFront(topActivityInfo.taskId, 0);
                    // Each successful path returns so the relaunch at the end runs only when no
                    // existing task could be resumed.
                    return;
                } else if (topActivityInfo.componentName != null) {
                    startActivity(new Intent().setComponent(topActivityInfo.componentName));
                    return;
                }
            }

            // Copying getIntent keeps the caller's action, data and extras. The mask clears
            // NEW_TASK, CLEAR_TOP and EXCLUDE_FROM_RECENTS and adds FORWARD_RESULT, so the target
            // answers this proxy's caller; for example, NEW_TASK|RESET_TASK_IF_NEEDED becomes
            // RESET_TASK_IF_NEEDED|FORWARD_RESULT.
            final Intent i = new Intent(getIntent());
            i.setComponent(new ComponentName(launchActivityInfo.applicationInfo.packageName, launchActivityInfo.name))
                            .setFlags((i.getFlags() & (~(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS))) | Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(i);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Finishing on pause removes the proxy once the target comes forward, so it does not stay
        // in the back stack.
        finish();
    }

    private static class TopActivityInfo {
        final int taskId;
        final ComponentName componentName;

        TopActivityInfo(ActivityManager.RunningTaskInfo taskInfo) {
            taskId = taskInfo.id;
            componentName = taskInfo.topActivity;
        }

        /**
         * RecentTaskInfo.topActivity exists only from API 23, hence the annotation; this
         * constructor is called only from the M branch of searchTask.
         */
        @TargetApi(Build.VERSION_CODES.M)
        TopActivityInfo(ActivityManager.RecentTaskInfo taskInfo) {
            taskId = taskInfo.id;
            componentName = taskInfo.topActivity;
        }
    }

    /**
     * Returns null when no task's base activity matches the target by both package and class name,
     * or, before M, when GET_TASKS is not granted.
     */
    private TopActivityInfo searchTask(Context context, ActivityInfo launchActivityInfo) {
        TopActivityInfo topActivityInfo = null;

        final ActivityManager activityManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getAppTasks lists only tasks owned by this app, so no permission check is needed on
            // this branch.
            final List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();
            for (ActivityManager.AppTask appTask : appTasks) {
                ActivityManager.RecentTaskInfo taskInfo = appTask.getTaskInfo();
                if (taskInfo != null && taskInfo.baseActivity != null) {
                    if (taskInfo.baseActivity.getPackageName().equals(launchActivityInfo.applicationInfo.packageName) &&
                        taskInfo.baseActivity.getClassName().equals(launchActivityInfo.name)) {
                        topActivityInfo = new TopActivityInfo(taskInfo);
                        break;
                    }
                }
            }
        } else {
            PackageManager pm = context.getPackageManager();
            // Before M, getRunningTasks is gated on GET_TASKS, so it is only called after the
            // permission check passes.
            if (pm.checkPermission(android.Manifest.permission.GET_TASKS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                // Integer.MAX_VALUE asks for every running task rather than a capped number.
                final List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
                for (final ActivityManager.RunningTaskInfo taskInfo : runningTasks) {
                    if (taskInfo != null && taskInfo.baseActivity != null) {
                        if (taskInfo.baseActivity.getPackageName().equals(launchActivityInfo.applicationInfo.packageName) &&
                            taskInfo.baseActivity.getClassName().equals(launchActivityInfo.name)) {
                            topActivityInfo = new TopActivityInfo(taskInfo);
                            break;
                        }
                    }
                }
            }
        }

        return topActivityInfo;
    }
}
