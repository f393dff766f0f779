/*
 * Holds the app's two custom permission names as string constants inside a nested permission
 * class.
 */
package com.brilalor.cloveservnew;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.brilalor.cloveservnew.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.brilalor.cloveservnew.permission.MAPS_RECEIVE";
    }
}
