package com.daltedex.telecom.constants;

/**
 * Build identifiers stored as strings. BUILD_VERSION also feeds DALTEDEX_WALKIE_TALKIE_SDK_VERSION.
 */
public class BuildConstants {
    public static final String BUILD_VERSION = "10221";

    public static final String BUILD_NUMBER = "20170829144249";

    public static final String BUILD_TIMESTAMP = "1503988969";
}
