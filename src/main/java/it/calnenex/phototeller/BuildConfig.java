package it.calnenex.phototeller;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "it.calnenex.phototeller";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 837;
  public static final String VERSION_NAME = "3.1.7";
}
