package jp.co.brasatra;

public final class BuildConfig {
    public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.brasatra";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 296;
  public static final String VERSION_NAME = "11.2.0.0";
}
