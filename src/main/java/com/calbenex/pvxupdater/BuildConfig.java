package com.calbenex.pvxupdater;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.calbenex.pvxupdater";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 27;
  public static final String VERSION_NAME = "27.1";
  // Fields from the variant
  public static final String APP_FILENAME = "updater-master-27.1.apk";
  public static final String BUILD_VERSION = "updater-master-27.1";
}
