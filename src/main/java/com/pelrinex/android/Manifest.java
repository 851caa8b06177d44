/*
 * Holds string constants naming two custom permissions, one in this app's package and one in
 * another package.
 */
package com.pelrinex.android;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String CONFIG_PERMISSION = "com.mobileiron.CONFIG_PERMISSION";
        public static final java.lang.String MAPS_RECEIVE = "com.pelrinex.android.permission.MAPS_RECEIVE";
    }

}
