package com.quarinia.reign;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quarinia.reign";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 124;
  public static final String VERSION_NAME = "1.504";
  public static final String ENDPOINT_BASE = "https://api.quarinia.com";
}
