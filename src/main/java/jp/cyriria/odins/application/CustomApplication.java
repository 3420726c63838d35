/*
 * Sets up app-wide services when the process starts. onCreate stores the singleton, configures
 * Kochava from the manifest's "kochava_guid" meta-data and registers a GrowthPush receive handler.
 * The handler builds its own system notification from the push extras. When a notification is
 * opened, it parses the "growthpush" and "payload" JSON extras and persists them through
 * setPlayerPrefs into V2PlayerPrefs. getDefaultTracker lazily creates one analytics Tracker.
 */
package jp.cyriria.odins.application;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.milelix.tools.GooglemTracker;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.growthbeat.utils.PermissionUtils;
import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;
import com.growthpush.view.AlertActivity;
import com.growthpush.view.DialogType;

import jp.cyriria.odins.util.V2PlayerPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null before the Application has been created.
     */
    private static CustomApplication instance;
    private Tracker mTracker;
    /**
     * synchronized so that concurrent first calls create only one Tracker; it also sets the shared
     * GooglemTracker.analytics field as a side effect.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null)
        {
            GooglemTracker.analytics = GoogleAnalytics.getInstance(this);
            String AnalyticsId =  "UA-00000000-0";
            mTracker = GooglemTracker.analytics.newTracker(AnalyticsId);
        }
        return mTracker;
    }

    public static CustomApplication getInstance(){
        return instance;
    }


    public void onCreate() {
        super.onCreate();
        // Set before the SDK setup below so that getInstance is already usable by anything those
        // calls trigger.
        instance = this;
        InitKochava();
        GrowthPush.getInstance().setReceiveHandler(new DefaultReceiveHandler(new BaseReceiveHandler.Callback() {

            public void onOpen(Context context, Intent intent) {
                super.onOpen(context, intent);

                String payloadString = intent.getExtras().getString("payload");
                String growthpushString = intent.getExtras().getString("growthpush");

                JSONObject payload = null;
                int gpNotificationId = 0;

                // GrowthPush Notification ID を取得する
                if (growthpushString != null) {
                    // Malformed JSON or a missing notificationId leaves gpNotificationId at 0,
                    // which later code treats as "no id".
                    try {
                        JSONObject growthpush = new JSONObject(growthpushString);
                        gpNotificationId = growthpush.getInt("notificationId");
                    } catch (JSONException e) {
                    }
                }

                if (payloadString != null) {
                    try {
                        payload = new JSONObject(payloadString);
                        // The push id is merged into the payload; for example, growthpush
                        // {"notificationId":42} with payload {"a":1} stores {"a":1,"push_id":42}.
                        if (gpNotificationId != 0) {
                            payload.put("push_id", gpNotificationId);
                        }
                    } catch (JSONException e) {
                    }
                }
                // Called even when both values are empty; setPlayerPrefs then writes no keys.
                setPlayerPrefs(payload, gpNotificationId);
            }
        }) {
            /**
             * システム通知の表示を制御したい場合は、このメソッドを上書きする
             * @param context
             * @param intent
             */
            @Override
            protected void addNotification(Context context, Intent intent) {
                // Pushes without a "message" extra show nothing.
                if (context == null || intent == null || intent.getExtras() == null || !intent.getExtras().containsKey("message")) {
                    return;
                }

                String message = intent.getExtras().getString("message");
                if (message == null || message.length() <= 0 || message.equals("")) {
                    //nothing to do
                    return;
                }

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // A fixed tag plus id 1 means each new push replaces the previous notification
                // instead of stacking.
                notificationManager.notify("GrowthPush" + context.getPackageName(), 1, generateNotification(context, intent.getExtras()));
            }



            private Notification generateNotification(Context context, Bundle bundle) {

                PackageManager packageManager = context.getPackageManager();
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                try {
                    // The meta-data lookup supplies optional overrides, and the second lookup
                    // supplies the app's own icon as the default.
                    ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

                    int iconId = packageManager.getApplicationInfo(context.getPackageName(), 0).icon;
                    // The "com.growthpush.notification.icon" meta-data, when present, replaces the
                    // app icon as the small icon.
                    if (applicationInfo.metaData != null && applicationInfo.metaData.containsKey("com.growthpush.notification.icon")) {
                        iconId = applicationInfo.metaData.getInt("com.growthpush.notification.icon");
                    }

                    String title = packageManager.getApplicationLabel(applicationInfo).toString();
                    builder.setTicker(title);
                    builder.setSmallIcon(iconId);
                    builder.setContentTitle(title);

                    if (applicationInfo.metaData != null && applicationInfo.metaData.containsKey("com.growthpush.notification.icon.background.color")) {
                        // The meta-data value is a color resource id, resolved to an actual color
                        // through ContextCompat.
                        builder.setColor(ContextCompat.getColor(context, applicationInfo.metaData.getInt("com.growthpush.notification.icon.background.color")));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // On lookup failure the title, ticker, icon and color are left unset, and
                    // building continues with the message.
                    e.printStackTrace();
                }

                String message = bundle.getString("message");
                boolean sound = false;
                if (bundle.containsKey("sound")) {
                    // Boolean.valueOf is true only for the string "true" in any case, so any other
                    // value, or a null string, stays silent.
                    sound = Boolean.valueOf(bundle.getString("sound"));
                }

                // Tapping opens AlertActivity with the full push bundle and dialogType none;
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
                // its extras are fresh.
                Intent intent = new Intent(context, AlertActivity.class);
                intent.putExtras(bundle);
                intent.putExtra("dialogType", DialogType.none.toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

                builder.setContentText(message).setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(pendingIntent).setWhen(System.currentTimeMillis()).setAutoCancel(true);
                // With sound, all defaults are used, and vibration is masked out when VIBRATE is
                // not granted; without sound, defaults 0 keeps the notification silent.
                if(sound) {
                    if(PermissionUtils.permitted(context, "android.permission.VIBRATE")) {
                        builder.setDefaults(Notification.DEFAULT_ALL);
                    } else {
                        builder.setDefaults(Notification.DEFAULT_ALL & ~Notification.DEFAULT_VIBRATE);
                    }
                } else {
                    builder.setDefaults(0);
                }
                return builder.build();


            }
        });
    }

    /**
     * Writes the payload under "PushInfo" and the id under "gpNotificationId"; a key that is
     * skipped keeps its earlier value. commit writes synchronously.
     */
    void setPlayerPrefs(JSONObject payload, int gpNotificationId) {
        Context context = getApplicationContext();
        V2PlayerPrefs prefs = new V2PlayerPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (payload != null) {
            editor.putString("PushInfo", payload.toString());
        }

        if (gpNotificationId != 0) {
            editor.putInt("gpNotificationId", gpNotificationId);
        }
        editor.commit();
    }

    /**
     * Kochava is configured only when the "kochava_guid" meta-data string is present, and any
     * exception from configure is swallowed.
     */
    public void InitKochava(){

        String kochavaguid = null;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            kochavaguid = appInfo.metaData.getString("kochava_guid");
            System.out.println(" kochavaguid : "+ kochavaguid);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(kochavaguid != null){
            try {
                com.kochava.base.Tracker.configure(new com.kochava.base.Tracker.Configuration(getApplicationContext())
                    .setAppGuid(kochavaguid)
                    .setLogLevel(3));
                System.out.println("  kochavaguid start ");
            } catch (Exception e) {

            }
        }

    }
}
