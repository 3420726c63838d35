package jp.cyriria.odins.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unity's PlayerPrefs as Android keeps them: the SharedPreferences file "<package>.v2.playerprefs".
 */
public class V2PlayerPrefs {
    private final SharedPreferences preferences;

    public V2PlayerPrefs(Context context) {
        preferences = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }

    public SharedPreferences.Editor edit() {
        return preferences.edit();
    }
}
