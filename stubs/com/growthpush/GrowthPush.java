package com.growthpush;

import com.growthpush.handler.BaseReceiveHandler;

/**
 * Stand-in for the GrowthPush SDK (no registry here serves it): it keeps the receive handler that
 * the app installs, which its receiver and AlertActivity hand each push to.
 */
public class GrowthPush {
    private static final GrowthPush instance = new GrowthPush();
    private BaseReceiveHandler receiveHandler;

    public static GrowthPush getInstance() {
        return instance;
    }

    public void setReceiveHandler(BaseReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    public BaseReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }
}
