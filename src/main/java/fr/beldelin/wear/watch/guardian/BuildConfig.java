package fr.beldelin.wear.watch.guardian;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "fr.beldelin.wear.watch.guardian";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "wear1";
  public static final int VERSION_CODE = 123101618;
  public static final String VERSION_NAME = "1.23.10.1618";
}
