package jp.cyriria.sdkcore.utilities;

import android.content.Context;

/**
 * Resource ids looked up by name at run time, in the app's own package.
 */
public class DynR {
    public static int drawable(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
