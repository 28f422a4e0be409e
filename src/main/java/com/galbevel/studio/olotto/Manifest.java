package com.galbevel.studio.olotto;

public final class Manifest {
    /**
     * Permission name for Google Play push messages, scoped by the app package name.
     */
    public static final class permission {
        /**
         * Permission to receive remote notifications from Google Play Services
         */
        public static final String C2D_MESSAGE="com.galbevel.studio.olotto.permission.C2D_MESSAGE";
    }
}
