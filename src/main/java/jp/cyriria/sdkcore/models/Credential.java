/*
 * Holds the device and user identifiers sent as a credential; it extends Model and can also be
 * built from JSON. loadCredential fills the device model and OS release from Build. It takes uiid
 * and additionalUiid from the static RootActivity.Game_Account, saves uiid through updateUiid, and
 * on ARM CPUs derives udid with FParame.getMD5Str. Without an account it returns null.
 */
package jp.cyriria.sdkcore.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.milelix.tools.FParame;

import jp.cyriria.sdkcore.unity.activities.RootActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Credential extends Model {


    public String uaid;
    public String uiid;
    public String udid;
    public String additionalUiid;
    public String country;
    public String deviceModel;
    public String deviceVersion;
    public Boolean uaidEnable;

    private static final String PREFERENCESKEY = "CYRIRIA_BRIDGE_PREFERENCE";
    private static final String PREFERENCES_UIIDKEY = "uiid";
    private static final String PREFERENCES_ADDITIONAL = "additional_uiid";

    public Credential() {
    }

    /**
     * Passes the JSON to Model's constructor, which may throw JSONException.
     */
    public Credential(JSONObject data) throws JSONException {
        super(data);
    }

    /**
     * Stores the uiid in the CYRIRIA_BRIDGE_PREFERENCE file. commit writes synchronously.
     */
    public static void updateUiid(Context context, String activateUiid) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCESKEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;

        // ユーザ設定を保存します
        editor = preferences.edit();
        editor.putString(PREFERENCES_UIIDKEY, activateUiid);
        editor.commit();
    }

    /**
     * Callers must handle a null result, which is returned when RootActivity.Game_Account is null.
     */
    public static Credential loadCredential(Context activityContext) {
        final Credential credential = new Credential();
        Thread asyncTask = new Thread(new Runnable() {
            @Override
            public void run() {
                AsyncTask<Void, Void, Void> asyncCaller = new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    }
                };

                asyncCaller.execute();
            }
        });

        try {
            asyncTask.join();
        } catch (Exception e) {
            e.printStackTrace();
        }

        credential.deviceModel = Build.DEVICE;
        credential.deviceVersion = Build.VERSION.RELEASE;

        if(RootActivity.Game_Account != null){
            credential.uiid = RootActivity.Game_Account;
            // additionalUiid always mirrors uiid here.
            credential.additionalUiid = credential.uiid;

            // The account id is persisted on every successful load, overwriting the stored uiid.
            updateUiid(activityContext, credential.uiid);
            Log.d("Credential" ,"add : additionalUiid " + credential.additionalUiid);
            Log.d("Credential" ,"add uiid : " + credential.uiid);

            credential.udid = null;
            // udid stays null unless the ABI contains "arm" in any case: "armeabi-v7a" and
            // "arm64-v8a" get a value, while "x86" does not.
            final String cpuAbi = Build.CPU_ABI;
            if (cpuAbi.toLowerCase().contains("arm")) {
                credential.udid = FParame.getMD5Str(credential.uiid);
            }

        } else {
            Log.d("Credential ERROR " , " UIID = "+credential.uiid );
            return null;
        }

        return credential;
    }
}
