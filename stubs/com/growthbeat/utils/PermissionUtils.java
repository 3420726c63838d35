package com.growthbeat.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for Growthbeat's permission helper: whether the app holds a permission.
 */
public class PermissionUtils {
    public static boolean permitted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
