/*
 * Runs a single in-game purchase on a translucent, title-less screen. onCreate registers
 * RunupRechListener and, if RootActivity.Call_Recharge has already set PurchaseID, starts the
 * recharge. The listener receives the result code. For "1", withToReturn shows a progress dialog
 * and waits four seconds on a worker thread, then GotoGame hands the code to Unity on the UI
 * thread and closes the screen. Any other code is passed to Unity at once and the screen closes.
 * The static _activity is how the callbacks reach this instance.
 */
package jp.cyriria.sdkcore.unity.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import com.milelix.listener.MilelixRechargeListener;
import com.milelix.main.Funmilyframework;
import com.milelix.tools.FParame;
import com.unity3d.player.UnityPlayer;

public class LoadActivity extends Activity {
	private static String TAG = "StartActivity";
	/**
	 * Set in onCreate and used by the listener and GotoGame to finish this screen.
	 */
	public static Activity _activity;
	private static RelativeLayout rootlayout;
	/**
	 * Static handoff written by RootActivity.Call_Recharge before this activity is launched; when
	 * null, onCreate starts no recharge and the screen stays open.
	 */
	public static String PurchaseID;
	private String _actCodeString;
	ProgressDialog dialog ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is added, so this comes before
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);
		_activity = this;

		rootlayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootlayoutparams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		addContentView(rootlayout, rootlayoutparams);
		// Registered before Recharge is called so that the result callback reaches this instance's
		// listener.
		Funmilyframework.register_recharge_listener(RunupRechListener);

		if (PurchaseID != null) {
			Funmilyframework.Recharge("", PurchaseID,
					UnityPlayer.currentActivity);
		}
	}

	MilelixRechargeListener RunupRechListener = new MilelixRechargeListener() {
		@Override
		public void onRecharge(int ActionCode) {
			String _actCode = Integer.toString(ActionCode);
			System.out.println("-------  :  " + _actCode);
			// Kept in a field because GotoGame, which runs later from another thread, sends this
			// same code to Unity.
			_actCodeString = _actCode;


			if (_actCode.equals("1")) {
				// 成功購買
				withToReturn();
			} else {
				// 購買失敗
				RootActivity.CallUnity(_actCodeString);
				_activity.finish();
			}
		}
	};
	
	public void withToReturn(){
		
		// The dialog belongs to UnityPlayer.currentActivity, not to this activity.
		dialog = ProgressDialog.show(UnityPlayer.currentActivity,
						"", "正 在 獲 取 寶 石...", true);
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Fixed 4000 ms delay; the finally block dismisses the dialog and returns to
					// the game even if the sleep is interrupted.
					Thread.sleep(4000);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					dialog.dismiss();
					GotoGame();
				}
			}
		}).start();
		
	}
	
	public void GotoGame() {
		final Activity act = _activity;
		// Posted to the UI thread because withToReturn calls GotoGame from its worker thread.
		_activity.runOnUiThread(new Runnable(){
			public void run(){
				FParame.CloseLoading();
				RootActivity.CallUnity(_actCodeString);
				act.finish();
			}});
		
	}

}
