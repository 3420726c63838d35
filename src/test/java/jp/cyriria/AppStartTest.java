/*
 * Drives the app's entry points under Robolectric. launch builds the manifest's launcher intent
 * with extra flags and a "from" extra, then runs LauncherProxyActivity through setup, while
 * gameTask makes the shadow ActivityManager report a single game task. The tests check that the
 * proxy either forwards the intent to RootActivity or resumes that task, and that the application
 * logs one Kochava configuration and hands out one tracker. They also check that RootActivity
 * keeps a VIEW intent's URI, registers itself as Unity's current activity and does not handle
 * Back. Each test starts from the state AppTestBase resets before it.
 */
package jp.cyriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;

import jp.cyriria.misc.liblauncherproxy.LauncherProxyActivity;
import jp.cyriria.odins.application.CustomApplication;
import jp.cyriria.sdkcore.unity.activities.RootActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

/** Launch, app start and the game activity. */
public class AppStartTest extends AppTestBase {
    /**
     * Builds the intent the home screen sends, adding CLEAR_TOP and EXCLUDE_FROM_RECENTS so the
     * test can check which flags reach the game, and marks it with a "from" extra so its arrival
     * can be traced.
     */
    private ActivityController<LauncherProxyActivity> launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS).putExtra("from", "launcher");
        return Robolectric.buildActivity(LauncherProxyActivity.class, intent).setup();
    }

    /**
     * Reports one task with the given id, based on RootActivity and topped by LoadActivity, as the
     * only app task; a second call replaces the list, so a later id of -1 overrides an earlier
     * one.
     */
    private ActivityManager.AppTask gameTask(int id) {
        ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
        info.id = id;
        info.baseActivity = new ComponentName(app, RootActivity.class);
        info.topActivity = new ComponentName(app, "jp.cyriria.sdkcore.unity.activities.LoadActivity");
        ActivityManager.AppTask task = ShadowAppTask.newInstance();
        shadowOf(task).setTaskInfo(info);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setAppTasks(Collections.singletonList(task));
        return task;
    }

    @Test
    public void launcherStartsTheGameActivityWithTheIncomingIntent() {
        ActivityController<LauncherProxyActivity> proxy = launch();
        Intent started = shadowOf(proxy.get()).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), started.getComponent().getClassName());
        // Only FORWARD_RESULT is expected, so neither flag added by launch may be carried over to
        // the game.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, started.getFlags());
        assertEquals("launcher", started.getStringExtra("from"));
        // Once paused the proxy must be finishing, so it does not stay beneath the game.
        proxy.pause();
        assertTrue(proxy.get().isFinishing());
    }

    @Test
    public void launcherBringsAnExistingGameTaskBack() {
        // With a task of id 5 present, the proxy starts no activity of its own.
        gameTask(5);
        ActivityController<LauncherProxyActivity> proxy = launch();
        assertNull(shadowOf(proxy.get()).getNextStartedActivity());

        // With id -1 the proxy starts an activity itself, and it is the task's top activity,
        // LoadActivity, not its base.
        gameTask(-1);
        Intent started = shadowOf(launch().get()).getNextStartedActivity();
        assertEquals("jp.cyriria.sdkcore.unity.activities.LoadActivity", started.getComponent().getClassName());
    }

    @Test
    public void applicationConfiguresKochavaAndKeepsOneTracker() {
        CustomApplication application = CustomApplication.getInstance();
        assertSame(app, application);
        // Exactly one message under the Kochava tag shows the configuration ran once in this
        // process.
        assertEquals(Collections.singletonList("configured app guid kochava-guid-placeholder"), messages("Kochava"));
        // The same object from two calls shows the tracker is made once and then reused.
        assertSame(application.getDefaultTracker(), application.getDefaultTracker());
    }

    @Test
    public void gameActivityKeepsTheViewUriIgnoresBackAndHostsUnity() {
        Uri uri = Uri.parse("odins://open?page=shop");
        RootActivity root = startGame(new Intent(Intent.ACTION_VIEW, uri));
        assertEquals(uri.toString(), root.getUrlScheme());
        assertSame(root, UnityPlayer.currentActivity);
        // Back is reported as not handled and the activity keeps running.
        assertFalse(root.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(root.isFinishing());

        // A VIEW intent with no data leaves the URL scheme null.
        assertNull(startGame(new Intent(Intent.ACTION_VIEW)).getUrlScheme());
    }
}
