/*
 * Exposes this package's custom C2D_MESSAGE permission name as a string constant.
 */
package com.quavaro.josephgrillvenlo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.quavaro.josephgrillvenlo.permission.C2D_MESSAGE";
    }
}
