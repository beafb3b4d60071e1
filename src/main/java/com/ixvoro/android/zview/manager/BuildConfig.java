package com.ixvoro.android.zview.manager;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);

  // This field is excluded from obfuscation when using a Proguard modifier, having
  // the same value for all variants of the build.
  public static final String LIBRARY_PACKAGE_NAME = "com.ixvoro.android.zview.manager";

  // This field is excluded from obfuscation when using a Proguard modifier, having
  // the same value for all variants of the build.
  public static final String BUILD_TYPE = "release";

  // This field is excluded from obfuscation when using a Proguard modifier, having
  // the same value for all variants of the build.
  public static final String VERSION_NAME = "2.5.1-alpha1";

  public static final boolean ENABLE_ANALYSIS = true;

  public static final boolean ENABLE_COLLECTION = true;
}
