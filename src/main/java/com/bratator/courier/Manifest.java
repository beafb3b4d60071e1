package com.bratator.courier;

/**
 * Permission names kept as string constants so code can use them without retyping the literals.
 */
public final class Manifest {

    public static final class permission {

        /**
         * Allows an application to receive push notifications from xiaomi.
         */
        public static final String MIPUSH_RECEIVE = "com.daltedex.walkietalkiedemo.permission.MIPUSH_RECEIVE";
        /**
         * jpush权限
         */
        public static final String JPUSH_MESSAGE = "com.bratator.courier.permission.JPUSH_MESSAGE";
    }


}
