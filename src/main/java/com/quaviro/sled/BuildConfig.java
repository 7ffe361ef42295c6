package com.quaviro.sled;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
   public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.gz.linktest";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "4.3.7";
  public static final String FLAVOR = "";
}
