/*
 * Covers push and local notifications. push sends the GCM receive broadcast with the given extras
 * to the app and drains the main looper, and pushed reads the notification posted under the
 * GrowthPush tag with id 1. openPush follows a tap through AlertActivity to the launcher proxy and
 * returns the player prefs where an opened push is kept. fire starts the game, schedules a local
 * notification 90 seconds ahead, fires its alarm and returns the notification posted under the id
 * it was given.
 */
package jp.cyriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.growthpush.view.AlertActivity;

import jp.cyriria.misc.liblauncherproxy.LauncherProxyActivity;
import jp.cyriria.sdkcore.unity.services.PushUnityService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Push received, push opened and local notifications. */
public class PushTest extends AppTestBase {
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private String label() {
        return app.getPackageManager().getApplicationLabel(app.getApplicationInfo()).toString();
    }

    private void push(Intent extras) {
        // The category is the package name, so the broadcast reaches the app's receiver.
        app.sendBroadcast(extras.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()));
        idle();
    }

    private Notification pushed() {
        // Every push uses this tag and id 1, which is why a second push replaces the first instead
        // of adding one.
        return notifications().getNotification("GrowthPush" + app.getPackageName(), 1);
    }

    @Test
    public void pushShowsOneNotificationThatTheNextReplaces() {
        push(new Intent().putExtra("message", "Raid starts").putExtra("sound", "true"));
        Notification n = pushed();
        assertEquals(label(), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Raid starts", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);

        push(new Intent().putExtra("message", "Raid ends"));
        assertEquals(1, notifications().size());
        assertEquals("Raid ends", pushed().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without the sound extra the replacing notification has no defaults at all.
        assertEquals(0, pushed().defaults);
    }

    @Test
    public void pushWithoutMessageShowsNothing() {
        // An empty message and a missing message both post nothing.
        push(new Intent().putExtra("message", ""));
        push(new Intent().putExtra("sound", "true"));
        assertEquals(0, notifications().size());
    }

    private SharedPreferences openPush(String payload) throws Exception {
        push(new Intent().putExtra("message", "Gift").putExtra("payload", payload).putExtra("growthpush", "{\"notificationId\":42}"));
        // The content intent's saved intent is what a tap starts; with dialogType "none" the alert
        // must finish at once after starting LauncherProxyActivity.
        Intent tapped = shadowOf(pushed().contentIntent).getSavedIntent();
        assertEquals(AlertActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("none", tapped.getStringExtra("dialogType"));
        Activity alert = Robolectric.buildActivity(AlertActivity.class, tapped).setup().get();
        assertTrue(alert.isFinishing());
        assertEquals(LauncherProxyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        return app.getSharedPreferences(app.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    @Test
    public void openedPushIsStoredInPlayerPrefs() throws Exception {
        SharedPreferences prefs = openPush("{\"item\":\"gem\"}");
        // The payload's fields are kept and push_id is added from the growthpush notificationId,
        // 42.
        assertEquals("{\"item\":\"gem\",\"push_id\":42}", prefs.getString("PushInfo", null));
        assertEquals(42, prefs.getInt("gpNotificationId", 0));
    }

    @Test
    public void openedPushWithMalformedPayloadKeepsOnlyTheId() throws Exception {
        SharedPreferences prefs = openPush("not json");
        // A payload that is not JSON stores no PushInfo, but the notification id is still saved.
        assertFalse(prefs.contains("PushInfo"));
        assertEquals(42, prefs.getInt("gpNotificationId", 0));
    }

    private Notification fire(String sound, String bigMessage) throws Exception {
        startGame(null);
        // now is read before scheduling, and the trigger must fall within 5 seconds of now plus
        // 90000 ms, leaving room for the time spent in between.
        long now = System.currentTimeMillis();
        PushUnityService.scheduleLocalNotification("Stamina is full", 90, sound, 7, bigMessage);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertTrue(Math.abs(alarm.triggerAtTime - now - 90000) < 5000);
        // Sending the alarm's operation delivers its broadcast, and idle lets the receiver post
        // the notification under id 7.
        alarm.operation.send();
        idle();
        return notifications().getNotification(7);
    }

    @Test
    public void localNotificationFiresWithItsSoundAndBigText() throws Exception {
        Notification n = fire("bell.mp3", "Come back and fight");
        assertEquals(label(), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stamina is full", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Come back and fight", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(app.getResources().getIdentifier("gcn", "drawable", app.getPackageName()), n.getSmallIcon().getResId());
        // The sound's file extension is dropped and the name resolved as a raw resource of the
        // package, so "bell.mp3" becomes raw/bell.
        assertEquals(Uri.parse("android.resource://" + app.getPackageName() + "/raw/bell"), n.sound);
    }

    @Test
    public void localNotificationSoundBranches() throws Exception {
        // "default" gives DEFAULT_ALL, while a null sound gives lights and vibration only with no
        // sound URI, and a null big message sets no big text.
        assertEquals(Notification.DEFAULT_ALL, fire("default", null).defaults);
        Notification silent = fire(null, null);
        assertEquals(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE, silent.defaults);
        assertNull(silent.sound);
        assertNull(silent.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
    }

    @Test
    public void cancelledLocalNotificationLeavesNoAlarm() {
        startGame(null);
        // The scheduled intent carries the notification id as its type, as the last check shows,
        // so cancelling 7 leaves only the alarm for 8.
        PushUnityService.scheduleLocalNotification("Stamina is full", 90, null, 7);
        PushUnityService.scheduleLocalNotification("Daily bonus", 90, null, 8);
        PushUnityService.cancelLocalNotification(7);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals("8", shadowOf(alarms().getNextScheduledAlarm().operation).getSavedIntent().getType());
    }
}
