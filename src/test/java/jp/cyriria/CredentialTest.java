/*
 * Checks the credential JSON that CredentialService builds for Unity, and ModelList turning a
 * paged JSON list into Credential objects. The credential helper fakes the CPU ABI, starts the
 * game, sets the static game account and calls getCredential from a separate thread, as Unity's
 * scripts do. The account must show up both in the JSON and under "uiid" in the bridge
 * preferences, which updateUiid later overwrites.
 */
package jp.cyriria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import java.math.BigInteger;
import java.security.MessageDigest;

import jp.cyriria.sdkcore.models.Credential;
import jp.cyriria.sdkcore.models.ModelList;
import jp.cyriria.sdkcore.unity.activities.RootActivity;
import jp.cyriria.sdkcore.unity.services.CredentialService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The credential and the model list. */
public class CredentialTest extends AppTestBase {
    /**
     * The ABI is set before the game starts and the account after it, so the credential reads both
     * from the state of this test.
     */
    private JSONObject credential(String abi) throws Exception {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        startGame(null);
        RootActivity.Game_Account = "player42";
        return new JSONObject(onUnityThread(CredentialService::getCredential));
    }

    private String savedUiid() {
        return app.getSharedPreferences("CYRIRIA_BRIDGE_PREFERENCE", Context.MODE_PRIVATE).getString("uiid", null);
    }

    @Test
    public void credentialCarriesTheAccountAndAnArmUdid() throws Exception {
        JSONObject json = credential("arm64-v8a");
        assertEquals("player42", json.getString("uiid"));
        assertEquals("player42", json.getString("additional_uiid"));
        assertEquals(Build.DEVICE, json.getString("device_model"));
        assertEquals(Build.VERSION.RELEASE, json.getString("device_version"));
        // The expected udid is the MD5 of the account's UTF-8 bytes as lowercase hex, padded to 32
        // digits with %032x because BigInteger drops leading zero digits.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("player42".getBytes("UTF-8"));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), json.getString("udid"));
        assertEquals(CredentialService.UDID_TYPE, json.getString("udid_type"));
        assertEquals("player42", savedUiid());

        // updateUiid writes through to the same preference key, replacing "player42" with
        // "player43".
        CredentialService.updateUiid("player43");
        assertEquals("player43", savedUiid());
    }

    @Test
    public void credentialHasNoUdidOffArm() throws Exception {
        // On an x86_64 ABI the udid and its type are left out of the JSON rather than written
        // empty.
        JSONObject json = credential("x86_64");
        assertFalse(json.has("udid"));
        assertFalse(json.has("udid_type"));
    }

    @Test
    public void modelListMakesTypedModels() throws Exception {
        // Snake_case keys fill camelCase fields (device_model to deviceModel, uaid_enable to
        // uaidEnable), and total_count is read from its own key, so 7 comes back though the list
        // holds one entry.
        ModelList<Credential> models = new ModelList<>(Credential.class, new JSONObject(
                "{\"total_count\":7,\"list\":[{\"uiid\":\"a\",\"device_model\":\"pixel\",\"uaid_enable\":true}]}"));
        assertEquals(7, models.getTotalCount());
        Credential c = models.getModel(0);
        assertEquals("a", c.uiid);
        assertEquals("pixel", c.deviceModel);
        assertTrue(c.uaidEnable);
        // A key missing from the JSON leaves its field null.
        assertNull(c.additionalUiid);

        // An empty list yields an empty model list, not a failure.
        assertTrue(new ModelList<>(Credential.class, new JSONObject("{\"total_count\":0,\"list\":[]}")).getList().isEmpty());
    }
}
