/*
 * Schedules local notifications with AlarmManager and posts them when the alarm fires.
 * scheduleLocalNotification puts the message, sound and long text into a broadcast intent for the
 * nested NotificationReceiver, keyed by tag, and sets a wake-up alarm interval seconds ahead.
 * cancelLocalNotification rebuilds the matching PendingIntent from the same tag and cancels it.
 * When the alarm fires, the receiver reads the extras back and posts a notification under that
 * tag, which opens the app's launch activity. setContext must be called before scheduling or
 * cancelling, since both use the stored context.
 */
package jp.cyriria.sdkcore.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

import jp.cyriria.sdkcore.services.interfaces.IPushService;
import jp.cyriria.sdkcore.utilities.DynR;
import jp.cyriria.sdkcore.utilities.Tools;

public class PushService implements IPushService
{
	private static final String TAG = "PushService";
	/**
	 * Set only by setContext; scheduling and cancelling dereference it, so it has to be set first.
	 */
	protected Context context;
	
	public void setContext(Context context) 
	{
		this.context = context;
		System.out.println("jp.cyriria.sdkcore.services PushService");
	
	}

	@Override
	public void scheduleLocalNotification(String message, int interval, String sound, int tag) 
	{		
		// Passes a null long text, so the receiver does not apply the big-text style.
		scheduleLocalNotification(message, interval, sound, tag, null);
	}

	@Override
	public void scheduleLocalNotification(String message, int interval, String sound, int tag, String bigMessage) 
	{
		Log.d(TAG, String.format("message: %s, interval: %d, tag: %d, bigMessage: %s", message, interval, tag, bigMessage));

		PendingIntent sender = getPendingIntent(message, sound, tag, bigMessage);

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		// The interval is in seconds from now; for example, 3600 puts the alarm one hour ahead.
		calendar.add(Calendar.SECOND, interval);

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// AlarmManager replaces an alarm whose PendingIntent matches, so scheduling again with the
		// same tag moves the earlier alarm instead of adding a second one.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	
		Log.d(TAG, "scheduleLocalNotification started");
	}

	/**
	 * Builds the broadcast for NotificationReceiver; the tag is both the request code and the
	 * type, so PendingIntents for different tags stay distinct, and FLAG_UPDATE_CURRENT overwrites
	 * the extras of an existing match.
	 */
	private PendingIntent getPendingIntent(String message, String sound, int tag, String bigMessage) 
	{
		String packageName = context.getPackageName();
		Intent intent = new Intent(this.context, NotificationReceiver.class);
		// The tag is stored as the type so that intents with different tags do not match each other
		intent.setType(Integer.toString(tag));

		// Extra keys carry the package name as a prefix; the receiver rebuilds the same keys from
		// its own context's package name.
		intent.putExtra(packageName + NotificationReceiver.EXTRA_POSTFIX_TICKER_DETAIL, message);
		intent.putExtra(packageName + NotificationReceiver.EXTRA_POSTFIX_SOUND, sound);
		intent.putExtra(packageName + NotificationReceiver.EXTRA_POSTFIX_BIGMESSAGE, bigMessage);

		return PendingIntent.getBroadcast(this.context, tag, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void cancelLocalNotification(int tag) 
	{
		// Extras take no part in intent matching, so null values still produce the PendingIntent
		// that was scheduled for this tag.
		PendingIntent sender = getPendingIntent(null, null, tag, null);
		AlarmManager am = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);

		Log.d(TAG, String.format("scheduleLocalNotification cancelled tag: %d", tag));
	}

	/**
	 * Runs when the alarm fires and reads only what getPendingIntent stored in the intent.
	 */
	public static class NotificationReceiver extends BroadcastReceiver 
	{
		static final String EXTRA_POSTFIX_TICKER_DETAIL = ".extra.localnotification.ticker.DETAIL";
		static final String EXTRA_POSTFIX_SOUND = ".extra.localnotification.SOUND";
		static final String EXTRA_POSTFIX_BIGMESSAGE = ".extra.localnotification.BIGMESSAGE";

		@Override
		public void onReceive(Context context, Intent intent) 
		{
			System.out.println("onReceive  onReceive onReceive onReceive");
			String packageName = context.getPackageName();

			// The tag comes back from the intent type; a non-numeric type would throw
			// NumberFormatException here.
			int tag = Integer.valueOf(intent.getType());
    	    
			String tickerDetail = intent.getStringExtra(packageName + EXTRA_POSTFIX_TICKER_DETAIL);
			String sound = intent.getStringExtra(packageName + EXTRA_POSTFIX_SOUND);
			String bigMessage = intent.getStringExtra(packageName + EXTRA_POSTFIX_BIGMESSAGE);
						
			Log.d(getClass().getSimpleName(), String.format("notify fired content: %s, bigMessage: %s, tag: %d", tickerDetail, bigMessage, tag));
			
			PackageManager pm = context.getPackageManager();
			Intent appIntent = pm.getLaunchIntentForPackage(packageName);
			
			// NEW_TASK is needed because the activity is started from a receiver context;
			// CLEAR_TOP and SINGLE_TOP bring an existing instance forward.
			appIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			
			// Using the tag as the request code gives each tag its own content intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, tag, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			int smallIconResId = DynR.drawable(context, "gcn");
			String appTitle = getAppTitle(context);
			
			
 			// Lights and vibration are always on; sound is added only by the branch below, and
 			// auto-cancel removes the notification once tapped.
 			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
			.setContentIntent(pendingIntent)			
			.setSmallIcon(smallIconResId)
			.setContentTitle(appTitle)
			.setContentText(tickerDetail)
			.setTicker(tickerDetail)
			.setWhen(System.currentTimeMillis())
			.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE)
			.setAutoCancel(true);


			// A null sound leaves the notification silent, "default" switches to DEFAULT_ALL, and
			// any other value becomes an android.resource URI under /raw/ named by
			// Tools.getPrefix(sound).
			if(sound != null)
			{
				if("default".equals(sound))
				{
					notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
				}
				else
				{
					String soundPath = "android.resource://" + context.getPackageName() + "/raw/" + Tools.getPrefix(sound);
					notificationBuilder.setSound(Uri.parse(soundPath));
				}
			}

			// The expanded view shows the long text; the collapsed view still shows tickerDetail.
			if(bigMessage != null)
			{
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
																			.setBigContentTitle(appTitle)
																			.bigText(bigMessage);
				notificationBuilder.setStyle(bigTextStyle);
			}
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Posting under the tag means a later firing with the same tag replaces the
			// notification already shown.
			notificationManager.notify(tag, notificationBuilder.build());
		}
		
		/**
		 * Reads the application label, and returns an empty string if the package cannot be found.
		 */
		private String getAppTitle(Context context)
		{
			String packageName = context.getPackageName();
			PackageManager pm = context.getPackageManager();
			ApplicationInfo appInfo;
		
			try 
			{
				appInfo = pm.getApplicationInfo(packageName,PackageManager.GET_META_DATA);
			} 
			catch (PackageManager.NameNotFoundException e) 
			{
				e.printStackTrace();
				return "";
			}
		
			return pm.getApplicationLabel(appInfo).toString();
		}
		
	}
}
