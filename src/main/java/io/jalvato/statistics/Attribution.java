/*
 * Parses the referrer string as the query part of an otherwise empty Uri, so each key can be
 * looked up with its value percent-decoded.
 */
package io.jalvato.statistics;

import android.net.Uri;

/**
 * The install attribution in the store's referrer string, such as
 * "channel=facebook&campaign=spring&link=myapp%3A%2F%2Fproduct%2F42".
 */
public class Attribution {
    private final Uri referrer;

    public Attribution(String referrer) {
        this.referrer = new Uri.Builder().encodedQuery(referrer).build();
    }

    /**
     * The decoded value of key, or null when the referrer lacks it.
     */
    public String get(String key) {
        return referrer.getQueryParameter(key);
    }
}
