package com.seltatro.ruulaitv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.seltatro.ruulaitv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armRuulaitvDangbei";
  public static final int VERSION_CODE = 176;
  public static final String VERSION_NAME = "1.7.20160905";
  // Field from product flavor: arm
  public static final String FLAVOR_abi = "arm";
  // Field from product flavor: Dangbei
  public static final String FLAVOR_channel = "Dangbei";
  // Field from product flavor: ruulaitv
  public static final String FLAVOR_game = "ruulaitv";
}
