package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for GrowthPush's receive handler: it gets each push, and its callback hears when a
 * push's notification is opened.
 */
public abstract class BaseReceiveHandler {
    private final Callback callback;

    protected BaseReceiveHandler(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    public abstract void onReceive(Context context, Intent intent);

    public static class Callback {
        /** Opens the app as its launcher does. */
        public void onOpen(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }
}
