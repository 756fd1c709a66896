package com.quasalio.whitelabel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.zalriria.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "zalriria";
  public static final int VERSION_CODE = 52;
  public static final String VERSION_NAME = "4.0.2";
}
