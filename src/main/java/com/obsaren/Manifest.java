/*
 * Declares the package's C2D_MESSAGE permission name as a constant for use in code.
 */
package com.obsaren;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obsaren.permission.C2D_MESSAGE";
    }
}
