/*
 * Compile-time constants: backend REST and WebSocket endpoints, switches for the client and OFD
 * features, a release flag and a header version string.
 */
package com.lorletor.cashbox;

public class AppConfig {

    public final static String BASE_URL = "https://api.pos-backend.example";

    public static final String WEB_SOCKET_URL = "wss://api.pos-realtime.example/cable";

    // features config
    public static final boolean CLIENT_FEATURE_ACTIVE = false;
    public static final boolean OFD_FEATURE_ACTIVE = false;

    public final static boolean IS_RELEASE = true;

    public final static String HEADER_VERSION_NAME = "1.0.12";
}
