package com.example.uwisviewer;

/**
 * Compile-time configuration for the license/update subsystem.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.example.uwisviewer";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 106;

  public static final String VERSION_NAME = "1.0.6";

  public static final String UPDATES_URL = "https://downloads.example/app/releases/latest/download/latest.json";

  public static final String LICENSE_PREF = "lic_store";

  public static final String LICENSE_KEY = "license_json";

  public static final boolean LICENSE_BYPASS = false;

  public static final boolean TEST_LICENSES_ENABLED = true;
}
