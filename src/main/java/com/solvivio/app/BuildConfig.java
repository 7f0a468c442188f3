package com.solvivio.app;

/**
 * Automatically generated BuildConfig holding the build variables.
 */
public final class BuildConfig {
    public static final String API_BASE_URL = System.getProperty("solvivio.api", "https://backend.example");
    public static final String APPLICATION_ID = "com.solvivio.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
