/*
 * Unity's player activity, extended through AndroidPlugin, that exposes public methods for Unity
 * to call and static bridge methods that return results to Unity with UnitySendMessage. For login,
 * StartRootActivity stores the server id and launches LoginActivity. On success, LoginActivity
 * calls SendMessageToUnity, which notifies the "funmilysdk" object and applies that stored server
 * id. For purchases, Call_Recharge puts the product id in LoadActivity.PurchaseID and launches it;
 * LoadActivity reports back through CallUnity. CreateCharacter also registers for push messages in
 * the background and sends the token to a server.
 */
package jp.cyriria.sdkcore.unity.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import com.milelix.listener.FacebookShareListener;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.onevcat.uniwebview.AndroidPlugin;
import com.unity3d.player.UnityPlayer;

public class RootActivity extends AndroidPlugin {
	protected static RootActivity inst;
	public static Context mContext;
	public static Activity _activity;
	public static String Game_Account;
	public static String Server_Index;

	private GoogleCloudMessaging gcm_ = null;
	private String senderId_ = "";
	private String regId_ = "";
	private String cid = "";
	private String guid = "";
	private String _gckey = "";
	private String keytime = "";

	private String UrlScheme;

	protected Bundle mSavedInstState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Other classes use _activity to start activities, and mContext is used to obtain the push
		// messaging instance.
		_activity = this;
		mContext = this;
		// ---处理scheme---
		Intent intent = getIntent();
		String action = intent.getAction();
		// UrlScheme is filled only when the app is opened with ACTION_VIEW and a data URI;
		// otherwise getUrlScheme returns null.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			if (uri != null) {
				UrlScheme = uri.toString();
			}
		}
		System.out.println("++++++++++++++++++++++++++++++++++ This is Unity");
		super.onCreate(savedInstanceState);
	}

	// 啟動SDK
	public void StartRootActivity(String Server_Id, Activity activity) {
		// Read later by the static SendMessageToUnity, so this must run before login completes or
		// a null server id is applied.
		Server_Index = Server_Id;
		final Activity act = UnityPlayer.currentActivity;
		// The launch is posted to the UI thread, whichever thread invoked this method.
		act.runOnUiThread(new Runnable() {
			public void run() {
				System.out.println("java actovoty start login activity");
				Intent intent = new Intent(act, LoginActivity.class);

				RootActivity._activity.startActivity(intent);
			}
		});

	}

	public static void CallUnity(String RunupRechargeActionCode) {
		// Delivers the recharge code to the "RunupRechargeReceiver" method on the
		// "BuyConfirmDialog" object: "1" after a successful purchase, the raw code otherwise.
		UnityPlayer.UnitySendMessage("BuyConfirmDialog",
				"RunupRechargeReceiver", RunupRechargeActionCode);
	}

	public void OpenMilelixHelp(String avg) {
		Funmilyframework.OpenMemberWeb(UnityPlayer.currentActivity);
	}

	public void SMSShare(String arg) {
		Funmilyframework.FacebookShare(UnityPlayer.currentActivity,
				fbshareReturn);
	}

	/**
	 * All three callbacks only print to standard output; no result is passed back to Unity.
	 */
	public FacebookShareListener fbshareReturn = new FacebookShareListener() {
		@Override
		public void onSuccess(String postId) {
			System.out.println("  onSuccess  ");

		}

		@Override
		public void onCancel() {
			System.out.println("  onCancel  ");

		}

		@Override
		public void onError(String error_message) {
			System.out.println("  onError  ");

		}
	};

	public String getUrlScheme() {
		return this.UrlScheme;
	}

	// sends the open id to Unity, then sets the action server id

	public static void SendMessageToUnity(String _open_id) {
		// 开启游戏，并设置好服务器ID
		System.out.println("---------------------------------------"
				+ _open_id);
		UnityPlayer.UnitySendMessage("funmilysdk", "RunupLoginReceiver",
				_open_id);
		// Uses Server_Index from StartRootActivity; the open id is sent before the server id is
		// applied.
		SetActionServerId(Server_Index);

	}

	// 創建角色

	public void CreateCharacter(String character, String cid, String gckey,
			String time) {
		// Push registration only starts here and runs asynchronously, so it can finish after the
		// character is created.
		StartUPGCM(cid, gckey, time);
		Funmilyframework.CreateCharacter(UnityPlayer.currentActivity,
				character, cid);

	}
	
	public String GetMilelixUid(){
		String uid = "-";
		// Returns "-" when the login data has no "user_id" entry.
		if(FParame._LoginData.get("user_id")!= null){
			uid = FParame._LoginData.get("user_id");
		}
		return uid;
	}

	// ---设置ServerId---
	public static void SetActionServerId(String sid) {
		System.out
				.println("------------------SetActionServerId----------- SID : "
						+ sid);
		Funmilyframework.SetActionServerId(UnityPlayer.currentActivity, sid);
	}

	public void openMemberPage(String arg) {
		Funmilyframework.OpenMemberWeb(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK sees each activity result first; the superclass gets it only when the SDK
		// reports it was not handled.
		boolean handled = Funmilyframework.SdkActivityResult(requestCode, resultCode,
				data);
		if (handled == false) {
			super.onActivityResult(requestCode, resultCode, data);
		}

	}

	public void StartUPGCM(final String key, final String gckey, String _time) {
		System.out.println(key);
		try {
			_gckey = gckey;
			keytime = _time;
			// key is split on "_" as guid then cid, so "g1_c9" gives guid "g1" and cid "c9".
			// Without an underscore, the indexing throws and the catch keeps the earlier values,
			// which start as empty strings.
			String[] _tmp = key.split("_");
			guid = _tmp[0];
			cid = _tmp[1];

		} catch (Exception e) {

		}
		senderId_ = "YOUR_GCM_SENDER_ID";
		registerInBackground();
	}

	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";

				try {
					// The messaging instance is created on first use and reused by later
					// registrations.
					if (gcm_ == null) {
						gcm_ = GoogleCloudMessaging.getInstance(mContext);
					}

					regId_ = gcm_.register(senderId_);
					System.out.println("regId_ : " + regId_.toString());

					String BaseUrl = "";
					// When the login data's "sid" equals "999", the first base URL is used;
					// otherwise the second is.
					if(FParame._LoginData.get("sid").equals("999")){
						
						BaseUrl = "http://push-dev-api.example/Push/Main.php?type=1&platform=android";
					}else{
						
						BaseUrl = "http://push-api.example/Push/Main.php?type=1&platform=android";
					}
					

					// The registration token, character and account ids, time and gckey are
					// appended as query parameters.
					String pm = "&token=" + regId_ + "&cid=" + cid + "&guid="
							+ guid + "&time=" + keytime + "&sign=" + _gckey;
					String urlstr = BaseUrl + pm;
					System.out.println("------------------- " + urlstr);
					// Any failure in registration or in the request is discarded by the catch; the
					// task returns an empty string, and onPostExecute does nothing.
					FParame.get_url_contents(urlstr, null);

				} catch (Throwable ex) {
				}

				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
			}
		}.execute(null, null, null);
	}

	public void Call_Recharge(String PurchaseID) {
		// Static handoff that LoadActivity.onCreate reads, so it is set before the activity is
		// started.
		LoadActivity.PurchaseID = PurchaseID;
		final Activity act = UnityPlayer.currentActivity;
		Intent intent = new Intent(act, LoadActivity.class);
		_activity.startActivity(intent);
	}

}
