/*
 * Holds the app's custom permission name as a compile-time string constant.
 */
package com.dorrinex.spacedog3;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.dorrinex.spacedog3.permission.C2D_MESSAGE";
    }
}
