package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player, which is not rebuilt here. It keeps the activity that hosts the
 * game and logs each message that the plug-in sends to a game object, one line each under the tag
 * "Unity": "object.method: text".
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
