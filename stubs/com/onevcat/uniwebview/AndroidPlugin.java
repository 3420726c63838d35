package com.onevcat.uniwebview;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for UniWebView's Unity player activity, which is not rebuilt here. Like Unity's player
 * activity, it makes itself the activity that hosts the game.
 */
public class AndroidPlugin extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
