package com.lansalia.herogame;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lansalia.herogame";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "moYuMajia16";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3.0";
}
