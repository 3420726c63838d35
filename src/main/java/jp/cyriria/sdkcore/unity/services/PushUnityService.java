/*
 * Forwards local-notification scheduling and cancelling from Unity to a PushService, running each
 * call on the Unity activity's UI thread. Both entry points create the shared service on first use
 * and set its context only at that moment.
 */
package jp.cyriria.sdkcore.unity.services;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdkcore.services.PushService;
import jp.cyriria.sdkcore.services.interfaces.IPushService;

public class PushUnityService {
    private static final String TAG = "PushUnityService";
    private static IPushService service;

    public static void scheduleLocalNotification(
            String message, int afterSecond, String sound, int id) {
        // Same as the five-argument form with a null bigMessage.
        scheduleLocalNotification(message, afterSecond, sound, id, null);
    }
    public static void scheduleLocalNotification(
            final String message, final int afterSecond, final String sound, final int id, final String bigMessage) {
        if (service == null) {
            service = new PushService();
            service.setContext(UnityPlayer.currentActivity.getBaseContext());        }
        Log.i(TAG, "java notify local");
        // The arguments are final so this Runnable can capture them; the scheduling itself happens
        // later on the UI thread, after this method has returned.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                service.scheduleLocalNotification(message, afterSecond, sound, id, bigMessage);
            }
        });
    }

    public static void cancelLocalNotification(final int id) {
        if (service == null) {
            service = new PushService();
            service.setContext(UnityPlayer.currentActivity.getBaseContext());        }
        Log.i(TAG, "cancel");
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                service.cancelLocalNotification(id);
            }
        });
    }
}
