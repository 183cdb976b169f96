package uk.co.beldanor.lib;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.taxiapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taxiapp";
  public static final int VERSION_CODE = 105669;
  public static final String VERSION_NAME = "10.3.0";
  public static final String API_URL = "https://mobi.example/texitxt/";
}
