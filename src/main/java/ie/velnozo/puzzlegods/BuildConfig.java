package ie.velnozo.puzzlegods;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ie.velnozo.puzzlegods";
  public static final String BUILD_TYPE = "appStoreRelease";
  public static final int VERSION_CODE = 1408;
  public static final String VERSION_NAME = "1.4.8";
}
