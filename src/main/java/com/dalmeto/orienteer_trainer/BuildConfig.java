package com.dalmeto.orienteer_trainer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalmeto.orienteer_trainer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2471;
  public static final String VERSION_NAME = "2.0.15";
}
