package com.pelbenex.highdiving;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name string; must match the manifest's declared permission exactly.
         */
        public static final java.lang.String C2D_MESSAGE="com.pelbenex.highdiving.permission.C2D_MESSAGE";
    }
}
