package com.norratec.xtreamtv;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.norratec.xtreamtv.release";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 3;

  public static final String VERSION_NAME = "4.3.5";

  public static final String BASE_URL = "https://backend.example/api";
}
