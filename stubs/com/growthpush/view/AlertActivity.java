package com.growthpush.view;

import android.app.Activity;
import android.os.Bundle;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;

/**
 * Stand-in for GrowthPush's activity that a push notification opens: it shows no dialog, hands
 * its intent to the installed handler's callback and finishes.
 */
public class AlertActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BaseReceiveHandler handler = GrowthPush.getInstance().getReceiveHandler();
        if (handler != null && handler.getCallback() != null) {
            handler.getCallback().onOpen(this, getIntent());
        }
        finish();
    }
}
