/*
 * Holds the server addresses, path pieces and request limits shared by the API code; BASE_URL and
 * AUTH_URL are built from PROTOCOL, HOST and API_VERSION.
 */
package com.quanovia.videocapturesdk.library.internal.constants;

public final class ApiConstants {

    /**
     * Throws on construction, so the class serves only as a holder of static constants.
     */
    public ApiConstants() {
        throw new AssertionError();
    }

    public static final String PROTOCOL = "https";

    public static final String HOST = "api.vendor.example";

    public static final String API_VERSION = "v1.1";

    /**
     * Ends with a slash so that a path such as DETECT_PATH can be appended directly.
     */
    public static final String BASE_URL = PROTOCOL + "://" + HOST + "/" + API_VERSION + "/";

    public static final String DETECT_PATH = "detect";

    public static final String STATUS_PATH = "status";

    public static final String AUTH_URL = PROTOCOL + "://" + HOST + "/" + "auth";

    public static final String TOKEN_KEY = "TOKEN";

    public static final String SDK_VERSION_KEY = "SDK_VERSION";

    public static final String CLOCK_HOST = "clock.vendor.example";

    public static final String API_HOST = "api.vendor.example";

    public static final int SHORT_DELAY_MS = 1000;

    public static final int TIMEOUT_MS = 8000;

    public static final int MAX_RETRIES = 5;

}
