package cn.elvefen.wifitalkingpen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "cn.elvefen.wifitalkingpen";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 114;
  public static final String VERSION_NAME = "1.1.4";
}
