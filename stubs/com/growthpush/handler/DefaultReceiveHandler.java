package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for GrowthPush's default handler: each push received is handed to addNotification,
 * which the app overrides to show it. The SDK's own notification is not rebuilt.
 */
public class DefaultReceiveHandler extends BaseReceiveHandler {
    public DefaultReceiveHandler(Callback callback) {
        super(callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        addNotification(context, intent);
    }

    protected void addNotification(Context context, Intent intent) {
    }
}
