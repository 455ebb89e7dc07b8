package com.vellatra.doctor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean DEMO_MODE = false;
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.1.12";
  public static final String API_BASE_URL = System.getProperty("vellatra.apiBaseUrl", "https://service.example/si-api/v1/");
  public static final String UPDATE_API_BASE_URL = System.getProperty("vellatra.updateApiBaseUrl", "https://service.example/api/v1/");
  public static final int VERSION_CODE = 92;
  public static final String APPLICATION_ID = "com.vellatra.doctor";
}
