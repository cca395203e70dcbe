package com.obbetix.messenger.android.microcatmessenger;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LAYER_APP_ID = "layer:///apps/production/LAYER_APP_ID_PLACEHOLDER";
  public static final String ILLUSTRATION_QR_PREFIX = "https://qr.chat.example/qr";
  public static final String WEB_SERVICE_PREFIX = "https://api.chat.example/v1/chat/";
  public static final String AUTH_SERVICE_URL = "https://api.chat.example/v1/auth/login";
  public static final String APPLICATION_ID = "com.obbetix.messenger.android.microcatmessenger";
  public static final String FLAVOR = "production";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.3.1";
}
