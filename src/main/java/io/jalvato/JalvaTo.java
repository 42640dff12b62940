/*
 * Starts the SDK. init records the app id and builds the single Tracker. On a pool thread it then
 * fills the device snapshot and marks DEVICE_INFO_FETCHED, so work waiting in StateContainer can
 * go on. getTracker returns null until init has run, and a later init replaces the tracker.
 */
package io.jalvato;

import android.content.Context;

import io.jalvato.integration.Integrator;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.DeviceInfo;
import io.jalvato.statistics.StateContainer;
import io.jalvato.statistics.Tracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's start. An app calls init once, usually from Application.onCreate.
 */
public class JalvaTo {
    public static String appId;

    /**
     * Integrations that the install referrer receiver hands the install attribution to.
     */
    public static final List<Integrator> integrators = new ArrayList<>();

    private static Tracker tracker;

    /**
     * Keeps appId, creates the tracker from the application context and fetches the device
     * snapshot off the calling thread.
     */
    public static void init(Context context, String appId) {
        // The application context outlives any Activity passed in, so the static tracker does not
        // keep a screen alive.
        final Context applicationContext = context.getApplicationContext();
        JalvaTo.appId = appId;
        tracker = new Tracker(applicationContext);

        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                DeviceInfo.fetch(applicationContext);
                StateContainer.setState(StateContainer.State.DEVICE_INFO_FETCHED);
            }
        });
    }

    public static Tracker getTracker() {
        return tracker;
    }
}
