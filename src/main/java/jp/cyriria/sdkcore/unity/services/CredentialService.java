/*
 * Builds the device credential payload for Unity as a JSON string. getCredential posts a Runnable
 * to the UI thread that loads the Credential, copies its fields into a JSONObject and stores it on
 * the static credential; the calling thread waits on that same Runnable and then reads the data
 * back. updateUiid resets that static field and saves the new uiid.
 */
package jp.cyriria.sdkcore.unity.services;

import com.unity3d.player.UnityPlayer;

import jp.cyriria.sdkcore.models.Credential;

import org.json.JSONObject;

public class CredentialService

{
	static Credential credential;
    public static String UDID_TYPE = "udid-sim_serial_number";

	public static String getCredential()
	{
		final Runnable inner = new Runnable() {
			@Override
			public void run() {
				credential = Credential.loadCredential(UnityPlayer.currentActivity.getBaseContext());
				JSONObject json = new JSONObject();
				try {
                    json.put("additional_uiid", credential.additionalUiid);
					json.put("uiid", credential.uiid);
					if (credential.udid != null)
                    {
                        json.put("udid", credential.udid.trim());
                        json.put("udid_type", UDID_TYPE);
                    }
					if (credential.uaid != null)
					{
						json.put("uaid",credential.uaid);
						json.put("udid_enable",credential.uaidEnable);
					}
					json.put("device_model", credential.deviceModel);
					json.put("device_version", credential.deviceVersion);
					credential.setData(json);

					// this is the Runnable the caller waits on; the caller holds its monitor until
					// wait releases it, so this notify cannot fire before the wait and be missed.
					synchronized(this) {
						this.notify();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Block the caller until the UI thread has loaded the credential
		synchronized(inner) {
			UnityPlayer.currentActivity.runOnUiThread(inner);

			try {
				inner.wait();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return credential.getData().toString();
	}
    public static void updateUiid(String uiid){
        credential=new Credential();
        Credential.updateUiid(UnityPlayer.currentActivity.getBaseContext(), uiid);
    }
}
