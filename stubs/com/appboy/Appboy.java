// Stand-in for the Appboy SDK, which no package registry serves: only what AppboyIntegrator calls.
package com.appboy;

import android.content.Context;

/**
 * Ignores the context, which the SDK reads its configuration from.
 */
public class Appboy {
    private static Appboy instance;

    private final AppboyUser currentUser = new AppboyUser();

    public static synchronized Appboy getInstance(Context context) {
        if (instance == null) instance = new Appboy();
        return instance;
    }

    public AppboyUser getCurrentUser() {
        return currentUser;
    }
}
