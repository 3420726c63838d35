package com.milelix.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.milelix.listener.FacebookShareListener;
import com.milelix.listener.MilelixLoginListener;
import com.milelix.listener.MilelixRechargeListener;
import com.milelix.tools.FParame;

import java.util.UUID;

/**
 * Stand-in for the Milelix sign-in and billing SDK, a service that is not rebuilt here. It signs
 * the device in as a guest account that it keeps (one id per install), signing the login with the
 * app's "milelix_app_key" meta-data as the service signs with the key it issued. Its billing
 * answers unpaid, its share is never made, and its pages are only logged.
 */
public class Funmilyframework {
    private static final String TAG = "Milelix";
    private static MilelixRechargeListener rechargeListener;

    public static void Init(Activity activity, MilelixLoginListener listener) throws PackageManager.NameNotFoundException {
        SharedPreferences preferences = activity.getSharedPreferences("milelix_guest", Activity.MODE_PRIVATE);
        String openid = preferences.getString("openid", null);
        if (openid == null) {
            openid = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("openid", openid).commit();
        }
        listener.onLoadingComplete();

        String appId = activity.getPackageName();
        String key = activity.getPackageManager().getApplicationInfo(appId, PackageManager.GET_META_DATA).metaData.getString("milelix_app_key");
        String recorded = FParame._LoginData.get("sid");
        int sid = recorded == null ? 0 : Integer.parseInt(recorded);
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        FParame._LoginData.put("user_id", openid);
        listener.onUserLogin(openid, sid, time, FParame.getMD5Str(appId + openid + sid + time + key), appId);
    }

    public static void SetActionServerId(Activity activity, String sid) {
        FParame._LoginData.put("sid", sid);
    }

    public static void register_recharge_listener(MilelixRechargeListener listener) {
        rechargeListener = listener;
    }

    /** Billing is not rebuilt: every recharge answers unpaid (code 0). */
    public static void Recharge(String role, String purchaseId, Activity activity) {
        Log.i(TAG, "Recharge " + purchaseId + ": unpaid");
        rechargeListener.onRecharge(0);
    }

    /** Nothing is shared from here: the listener hears a cancel. */
    public static void FacebookShare(Activity activity, FacebookShareListener listener) {
        listener.onCancel();
    }

    public static void OpenMemberWeb(Activity activity) {
        Log.i(TAG, "OpenMemberWeb");
    }

    public static void CreateCharacter(Activity activity, String character, String cid) {
        Log.i(TAG, "CreateCharacter " + character + " " + cid);
    }

    /** This stand-in starts no activity for a result, so it handles none. */
    public static boolean SdkActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
