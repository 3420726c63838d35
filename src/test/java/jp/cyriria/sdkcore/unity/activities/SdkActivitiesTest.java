/*
 * Tests the SDK activities that RootActivity starts. next checks which activity was started and
 * runs it from the same intent, and login starts the login flow for a server and returns the
 * LoginActivity. The tests cover the open id sent to Unity after login, a login refused for a bad
 * sign, unpaid and paid recharge results, the push registration made when a character is created,
 * and the member pages, uid and share callback.
 */
package jp.cyriria.sdkcore.unity.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.milelix.listener.FacebookShareListener;
import com.milelix.tools.FParame;

import java.util.Arrays;
import java.util.Collections;

import jp.cyriria.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Login, recharge, character and push registration, and the SDK's pages. */
public class SdkActivitiesTest extends AppTestBase {
    /**
     * Fails unless the started activity is of the expected class, then builds it from that intent
     * so its extras arrive.
     */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private LoginActivity login(RootActivity root, String serverId) {
        // idle runs the work posted to the main looper before the started activity is read.
        root.StartRootActivity(serverId, root);
        idle();
        return next(root, LoginActivity.class);
    }

    @Test
    public void loginTellsUnityTheOpenIdAndSetsTheServer() {
        RootActivity root = startGame(null);
        LoginActivity login = login(root, "3");
        String openid = RootActivity.Game_Account;
        assertNotNull(openid);
        assertTrue(login.isFinishing());
        // The open id becomes the only Unity message, sent to "funmilysdk.RunupLoginReceiver", and
        // "3" is stored as the server id in the login data.
        assertEquals(Collections.singletonList("funmilysdk.RunupLoginReceiver: " + openid), unity());
        assertEquals("3", FParame._LoginData.get("sid"));
    }

    @Test
    public void loginWithAWrongSignIsRefused() {
        LoginActivity login = login(startGame(null), "3");
        // The account and logs are reset after the first login, so the second call's effects show
        // up alone.
        RootActivity.Game_Account = null;
        ShadowLog.clear();
        // A sign that does not match is refused: no account is set, Unity is told nothing and one
        // error line is logged under LoginActivity.TAG.
        login.RunupListener.onUserLogin("someone", 3, "1700000000", "0123456789abcdef0123456789abcdef", app.getPackageName());
        assertNull(RootActivity.Game_Account);
        assertEquals(Collections.emptyList(), unity());
        assertEquals(Collections.singletonList("GAME KEY ERRROR"), messages(LoginActivity.TAG));
    }

    @Test
    public void unpaidRechargeIsReportedAtOnce() {
        RootActivity root = startGame(null);
        root.Call_Recharge("gem_100");
        LoadActivity load = next(root, LoadActivity.class);
        // A result of 0 goes to Unity at once and the load activity finishes.
        assertEquals(Collections.singletonList("BuyConfirmDialog.RunupRechargeReceiver: 0"), unity());
        assertTrue(load.isFinishing());
    }

    @Test
    public void paidRechargeWaitsBehindAProgressDialog() throws Exception {
        startGame(null);
        // PurchaseID is cleared because this LoadActivity is built without an intent.
        LoadActivity.PurchaseID = null;
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        load.RunupRechListener.onRecharge(1);
        // A result of 1 first shows a progress dialog and reports nothing; the report of 1 arrives
        // later off the main thread, and the activity then finishes.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Collections.emptyList(), unity());
        await(() -> !unity().isEmpty());
        assertEquals(Collections.singletonList("BuyConfirmDialog.RunupRechargeReceiver: 1"), unity());
        assertTrue(load.isFinishing());
    }

    @Test
    public void characterRegistersForPushWithTheDevApiOnServer999() throws Exception {
        RootActivity root = startGame(null);
        // With server id "999" the registration goes to the development push host, and
        // "guid7_cid9" is split at the underscore into guid guid7 and cid cid9 in the query.
        RootActivity.SetActionServerId("999");
        root.CreateCharacter("Freya", "guid7_cid9", "sig", "1700000000");
        await(() -> messages("Milelix").size() == 2);
        String get = messages("Milelix").get(1);
        assertEquals("CreateCharacter Freya guid7_cid9", messages("Milelix").get(0));
        assertTrue(get, get.startsWith("GET http://push-dev-api.example/Push/Main.php?type=1&platform=android&token="));
        assertTrue(get, get.endsWith("&cid=cid9&guid=guid7&time=1700000000&sign=sig"));
    }

    @Test
    public void sdkPagesShareAndUid() {
        RootActivity root = startGame(null);
        // "-" is returned before any login; afterwards the uid is the open id.
        assertEquals("-", root.GetMilelixUid());
        login(root, "1");
        assertEquals(RootActivity.Game_Account, root.GetMilelixUid());

        // Both pages log "OpenMemberWeb" under the Milelix tag, even with empty arguments.
        root.OpenMilelixHelp("");
        root.openMemberPage("");
        assertEquals(Arrays.asList("OpenMemberWeb", "OpenMemberWeb"), messages("Milelix"));

        final boolean[] cancelled = {false};
        root.fbshareReturn = new FacebookShareListener() {
            public void onSuccess(String postId) {
            }

            public void onCancel() {
                cancelled[0] = true;
            }

            public void onError(String message) {
            }
        };
        // Sharing here ends in the listener's onCancel, which the flag records.
        root.SMSShare("");
        assertTrue(cancelled[0]);
    }
}
