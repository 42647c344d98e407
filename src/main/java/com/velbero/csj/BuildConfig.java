package com.velbero.csj;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.velbero.csj";

  public static final String BUILD_TYPE = "release";

  public static final String FLAVOR = "mock";

  public static final int VERSION_CODE = 1;

  public static final String VERSION_NAME = "0.1.0-mock";

  public static final String AUTH_BASE_URL = "https://auth-server.example";

  public static final boolean REMOTE_AUTH = true;
}
