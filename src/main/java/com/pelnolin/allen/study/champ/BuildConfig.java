package com.pelnolin.allen.study.champ;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.pelnolin.allen.study.champ";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "1.0.2";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
  public static final String API_BASE_URL = "https://app-backend.example/api";
}
