/*
 * Holds the event server's base URL in one shared static field that requests read and tests
 * redirect.
 */
package io.jalvato;

/**
 * Where the event server is.
 */
public class Constants {
    private static volatile String host = "https://api.jalvato.io";

    /**
     * The event server's base URL, without a trailing slash.
     */
    public static String getHost() {
        return host;
    }

    public static void setHost(String host) {
        Constants.host = host;
    }
}
