/*
 * Handles the SDK login screen. onCreate stores static references and calls StartSDK, which passes
 * RunupListener to Funmilyframework.Init; if Init throws, the screen finishes. When the SDK
 * reports a login, CheckLoginSign rebuilds an MD5 signature and compares it with the one supplied.
 * On a match, the open id and server id are stored, RootActivity.Game_Account is set, the screen
 * closes and the id is sent to Unity. On a mismatch, only a log line is written and the screen
 * stays open. The back key does not close this screen.
 */
package jp.cyriria.sdkcore.unity.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.milelix.listener.MilelixLoginListener;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;

import java.util.TreeMap;

public class LoginActivity extends Activity {
	public static String TAG = "LoginActivity";
	public static boolean is_runing = false;
	public static Activity activity;
	public static Context context;
	private static RelativeLayout rootlayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		activity = this;
		rootlayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootlayoutparams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		addContentView(rootlayout, rootlayoutparams);

		// 啟動 SDK
		StartSDK();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is answered here without reaching the superclass, so it does not close the login
		// screen; every other key keeps the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	MilelixLoginListener RunupListener = new MilelixLoginListener() {
		@Override
		public void onUserLogin(String openid, int sid, String login_time,
				String login_sign, String app_id) {
			// ---检查验证码---
			if (LoginActivity.CheckLoginSign(activity, openid, sid, login_time,
					login_sign, app_id)) {
				// Static so that other classes can still read the id and server number after this
				// activity has finished.
				open_id = openid;
				usid = sid;
				Log.d(TAG, open_id);
				RootActivity.Game_Account = open_id;
				LoginActivity.this.finish();
				// RootActivity.SendMessageToUnity forwards the id to Unity and then applies the
				// server id that StartRootActivity stored.
				RootActivity.SendMessageToUnity(open_id);
			} else {
				Log.d(TAG, "GAME KEY ERRROR");
			}
		}

		@Override
		public void SendServerList(TreeMap<Integer, String> serverlist,
				Boolean FirstLogin, int FirstLogin_ServerId) {
		}

		@Override
		public void onLoadingComplete() {
			Log.d(TAG, "onLoadingComplete");
		}

		@Override
		public void onError(String message) {
			Log.d(TAG, "onError : " + message);

		}
	};

	public void StartSDK() {
		try {
			// The listener passed here is the only channel through which the SDK reports login
			// results back to this class.
			Funmilyframework
					.Init(LoginActivity.this, RunupListener);
			
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	public static String open_id;
	public static int usid;
	public static String gameid;
	public static String character;
	public static TreeMap<String, String> _ShowServerList;

	/**
	 * Returns true only when the MD5 of app_id + openid + sid + runup_time + the manifest key
	 * equals runup_sign. For example, app_id "A", openid "u1", sid 3, time "100" and key "K" give
	 * the string "Au13100K". String.equals is used, so the hex case must match exactly.
	 */
	protected static boolean CheckLoginSign(Activity activity, String openid,
			int sid, String runup_time, String runup_sign, String app_id) {
		ApplicationInfo appInfo = null;
		try {
			appInfo = activity.getPackageManager().getApplicationInfo(
					activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String LoginSign = "";
		// The key comes from the application's manifest meta-data entry named "milelix_app_key".
		String login_key = appInfo.metaData.getString("milelix_app_key");
		// sid is an int, so it is joined in as its decimal digits.
		LoginSign = app_id + openid + sid + runup_time + login_key;
		String _sign = FParame.getMD5Str(LoginSign);

		if (_sign.equals(runup_sign)) {
			return true;
		} else {
			return false;
		}

	}

	public void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
