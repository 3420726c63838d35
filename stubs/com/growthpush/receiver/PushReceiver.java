package com.growthpush.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;

/**
 * Stand-in for GrowthPush's GCM receiver, declared in the manifest for
 * com.google.android.c2dm.intent.RECEIVE: it hands each push to the installed handler.
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        BaseReceiveHandler handler = GrowthPush.getInstance().getReceiveHandler();
        if (handler != null) {
            handler.onReceive(context, intent);
        }
    }
}
