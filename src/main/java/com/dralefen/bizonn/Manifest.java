/*
 * Exposes one permission name as a string constant, grouped under a nested permission class.
 */
package com.dralefen.bizonn;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.dralefen.bizonn.permission.C2D_MESSAGE";
    }
}
