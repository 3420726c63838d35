/*
 * Holds a single permission-name string as a nested constant.
 */
package com.milelix;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "us.com.zalrotro.odins.permission.C2D_MESSAGE";
    }
}
