package com.milelix.listener;

import java.util.TreeMap;

/**
 * Stand-in for the Milelix SDK's login listener (not served by any registry here).
 */
public interface MilelixLoginListener {
    void onUserLogin(String openid, int sid, String login_time, String login_sign, String app_id);

    void SendServerList(TreeMap<Integer, String> serverlist, Boolean FirstLogin, int FirstLogin_ServerId);

    void onLoadingComplete();

    void onError(String message);
}
