/*
 * Callback pair that the install referrer receiver calls for each integrator, onInstall first and
 * then sendAttribution.
 */
package io.jalvato.integration;

import android.content.Context;

import io.jalvato.statistics.Attribution;

/**
 * An integration that hears of the app's install and its attribution.
 */
public interface Integrator {
    void onInstall(Context context);

    void sendAttribution(Context context, Attribution attribution);
}
