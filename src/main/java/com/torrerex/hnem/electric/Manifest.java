/*
 * Declares the permission name string for the app's custom push-message permission.
 */
package com.torrerex.hnem.electric;

public final class Manifest {

    public static final class permission {

        public static final String JPUSH_MESSAGE = "com.torrerex.hnem.electric.permission.JPUSH_MESSAGE";
    }
}
