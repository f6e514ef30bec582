/*
 * Defines the app's custom map-receive permission name as a string constant.
 */
package com.dortenix.bbqunhu;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="com.dortenix.bbqunhu.permission.MAPS_RECEIVE";
    }
}
