package jp.cyriria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.milelix.tools.FParame;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import jp.cyriria.sdkcore.unity.activities.RootActivity;
import jp.cyriria.sdkcore.unity.services.PurchaseUnityService;
import jp.cyriria.sdkcore.unity.services.PushUnityService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Android starts it from its manifest, one new process a test, and Unity's side: what
 * the game was told, and calls made from a thread of Unity's own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void newProcess() {
        app = RuntimeEnvironment.getApplication();
        UnityPlayer.currentActivity = null;
        RootActivity.Game_Account = null;
        FParame._LoginData.clear();
        ReflectionHelpers.setStaticField(PushUnityService.class, "service", null);
        ReflectionHelpers.setStaticField(PurchaseUnityService.class, "service", null);
    }

    protected RootActivity startGame(Intent intent) {
        return Robolectric.buildActivity(RootActivity.class, intent).setup().get();
    }

    /** What Unity was told, "object.method: text" a message. */
    protected static List<String> unity() {
        return messages("Unity");
    }

    protected static List<String> messages(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, which the app's own threads post back to, until done holds. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Calls as Unity's scripts do, from Unity's own thread, while the main looper runs. */
    protected static <T> T onUnityThread(Callable<T> call) throws Exception {
        final List<T> result = new ArrayList<T>();
        Thread unityThread = new Thread(() -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        unityThread.start();
        await(() -> !unityThread.isAlive());
        return result.get(0);
    }
}
