package io.obvelia.installer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "io.obvelia.installer";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "1.0.1";

    // Default portal base URL.
    public static final String API_BASE_URL = "https://app.installer-portal.example";
}
