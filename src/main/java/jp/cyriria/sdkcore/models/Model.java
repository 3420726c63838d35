package jp.cyriria.sdkcore.models;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the JSON-backed models. The JSON it was made from, or that was set later, is kept as
 * its data.
 */
public class Model {
    protected JSONObject data;

    public Model() {
    }

    /**
     * Fills each public field of the subclass from the key of the same name in snake_case, so
     * deviceModel is read from "device_model". An absent or null key leaves the field unset.
     */
    public Model(JSONObject data) throws JSONException {
        this.data = data;
        for (Field field : getClass().getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            String key = field.getName().replaceAll("([A-Z])", "_$1").toLowerCase(Locale.US);
            if (data.isNull(key)) {
                continue;
            }
            Object value = field.getType() == String.class ? data.getString(key) : data.get(key);
            try {
                field.set(this, value);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                throw new JSONException(key + " does not fit " + field.getType().getSimpleName());
            }
        }
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }
}
