package com.jh.pubmatic;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.coloringgame";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
}
