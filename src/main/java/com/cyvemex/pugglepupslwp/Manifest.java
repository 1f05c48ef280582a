package com.cyvemex.pugglepupslwp;

/**
 * Holds this package's push-message permission name as a constant.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission that grants receiving push messages
         */
        public static final String C2D_MESSAGE = "com.cyvemex.pugglepupslwp.permission.C2D_MESSAGE";
    }
}
