/*
 * Holds the maps receive permission name as a constant.
 */
package com.solvalia.solvalia;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.edreamsfactory.googlemapsv2.permission.MAPS_RECEIVE";
    }
}
