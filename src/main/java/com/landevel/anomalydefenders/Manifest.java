/*
 * Exposes this package's C2D_MESSAGE permission name as a string constant.
 */
package com.landevel.anomalydefenders;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.landevel.anomalydefenders.permission.C2D_MESSAGE";
    }
}
