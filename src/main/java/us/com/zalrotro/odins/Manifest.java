/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package us.com.zalrotro.odins;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="us.com.zalrotro.odins.permission.C2D_MESSAGE";
    }
}
