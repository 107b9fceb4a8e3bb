package com.mimevex.android;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.mimevex.android";
  public static final String BUILD_TYPE = "debug";
  public static final String MIMEVEX_LICENSE_API_BASE_URL =
      "https://license-api-staging.example";
  public static final int VERSION_CODE = 410;
  public static final String VERSION_NAME = "2.9.120";
}
