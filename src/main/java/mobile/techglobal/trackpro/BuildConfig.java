package mobile.techglobal.trackpro;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mobile.techglobal.trackpro";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 166;
  public static final String VERSION_NAME = "3.39.1";
}
