/*
 * Runs the app's start-up inside Robolectric as one test. A billing service offering two products
 * is registered for the store's bind intent, the launcher activity chain is built, and then the
 * Unity-side calls are made in order: login, credential, product list and a local notification.
 * The main looper is idled by hand after each step so that posted and background work can finish,
 * and at the end the Unity log lines and the posted notifications are printed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.StoreBillingService;

import java.security.KeyPairGenerator;

import jp.cyriria.misc.liblauncherproxy.LauncherProxyActivity;
import jp.cyriria.sdkcore.unity.activities.LoginActivity;
import jp.cyriria.sdkcore.unity.activities.RootActivity;
import jp.cyriria.sdkcore.unity.services.CredentialService;
import jp.cyriria.sdkcore.unity.services.PurchaseUnityService;
import jp.cyriria.sdkcore.unity.services.PushUnityService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android's and Unity's part, done by hand. Android (Robolectric) launches the app with
 * a Play Store stand-in on the device; then the calls that the game's scripts make; then what Unity
 * was told and the notifications shown are printed. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Answers bindService for exactly the intent IabHelper.startSetup builds. Prices are given
        // in micros: 1.99 becomes 1990000, that is 1.99 times 1,000,000.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "StoreBillingService"),
                new StoreBillingService(sku("gem_100", "1.99", 1990000), sku("gem_500", "7.99", 7990000)));

        // Android: the launcher starts the proxy, which starts the game activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs the activity through create, start and resume. getNextStartedActivity then
        // gives the intent the proxy started, which builds the game activity.
        Activity proxy = Robolectric.buildActivity(LauncherProxyActivity.class, launch).setup().get();
        RootActivity root = Robolectric.buildActivity(RootActivity.class, shadowOf(proxy).getNextStartedActivity()).setup().get();

        // Unity: log in on server 1, read the credential, load the products, schedule a notification.
        root.StartRootActivity("1", root);
        idle();
        // The activity that StartRootActivity started is brought up, after idle() has let the
        // queued main-thread work run.
        Robolectric.buildActivity(LoginActivity.class, shadowOf(root).getNextStartedActivity()).setup();

        final String[] credential = new String[1];
        // getCredential runs on its own thread, and the main looper is drained for as long as that
        // thread lives. Main-thread work that the call waits on can therefore run, and the loop
        // ends when the call returns.
        Thread unityThread = new Thread(() -> credential[0] = CredentialService.getCredential());
        unityThread.start();
        while (unityThread.isAlive()) {
            idle();
        }
        System.out.println("getCredential() = " + credential[0]);

        // The 1024-bit key's X.509 encoding, base64 without line breaks, is the form
        // verifyPurchase decodes. The private half is discarded.
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(1024);
        String publicKey = Base64.encodeToString(keys.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        // The product JSON uses snake_case keys such as product_id, the form Model derives from
        // field names like productId. gem_900 is in this list but is not among the store's two
        // products.
        PurchaseUnityService.getProductList("[" + product("gem_100") + "," + product("gem_500") + "," + product("gem_900") + "]", publicKey);
        // This waits for two Unity log entries, giving up after 500 rounds, which is at least 5
        // seconds of sleep.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("Unity").size() < 2; i++) {
            idle();
        }

        PushUnityService.scheduleLocalNotification("Your stamina is full", 60, "default", 7);
        idle();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is sent at once instead of at its scheduled time, and the
        // following idle lets its broadcast be handled.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("Unity was told " + item.msg);
        }
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            System.out.println("Notification: " + n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }

    private static String sku(String id, String price, long micros) {
        return "{\"productId\":\"" + id + "\",\"type\":\"inapp\",\"price\":\"$" + price + "\",\"price_amount_micros\":" + micros
                + ",\"price_currency_code\":\"USD\",\"title\":\"" + id + "\"}";
    }

    private static String product(String id) {
        return "{\"name\":\"" + id + "\",\"product_id\":\"" + id + "\",\"type\":\"consumable\",\"payment\":1,\"currency\":1,\"purchase_type\":\"inapp\"}";
    }

    /**
     * Runs the main looper's queued tasks, then sleeps 10 ms so that worker threads, such as
     * IabHelper's query thread, can progress and post back.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }
}
