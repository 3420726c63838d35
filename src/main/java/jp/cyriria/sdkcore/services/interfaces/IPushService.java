/*
 * Declares local notifications keyed by an integer tag, which also identifies a notification when
 * it is cancelled.
 */
package jp.cyriria.sdkcore.services.interfaces;

import android.content.Context;

public interface IPushService 
{
	public abstract void setContext(Context context);
	public abstract void cancelLocalNotification(int tag);
	public abstract void scheduleLocalNotification(String message, int interval, String sound, int tag);
	public abstract void scheduleLocalNotification(String message, int interval, String sound, int tag, String bigMessage);
}
