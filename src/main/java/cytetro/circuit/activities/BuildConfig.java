package cytetro.circuit.activities;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "md.com.taktakm";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "taktakm";
  public static final int VERSION_CODE = 656;
  public static final String VERSION_NAME = "6.5.6-taktakm";
}
