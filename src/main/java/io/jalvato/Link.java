/*
 * Wraps a link string, parsed once into an android Uri with no checks on the string.
 */
package io.jalvato;

import android.net.Uri;

/**
 * A link that an app was reached through.
 */
public class Link {
    private final Uri uri;

    public Link(String uriString) {
        uri = Uri.parse(uriString);
    }

    public Uri getUri() {
        return uri;
    }
}
