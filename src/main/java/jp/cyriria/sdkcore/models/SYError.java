package jp.cyriria.sdkcore.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reported to Unity. toString gives the JSON {"code":…,"message":…} that DidFail carries.
 */
public class SYError {
    protected int code;
    protected String message;

    public SYError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
