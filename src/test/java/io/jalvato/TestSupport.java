/*
 * Test helpers that point the SDK at an EventServer, start it, and wait on conditions while
 * repeatedly draining Robolectric's main looper. Callbacks posted to that looper would otherwise
 * never run.
 */
package io.jalvato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.jalvato.statistics.DeviceInfo;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import server.EventServer;

/**
 * Starts the SDK on Robolectric's application against an EventServer, and waits while the main
 * looper runs the requests' callbacks.
 */
public class TestSupport {
    public static final String APP_ID = "demo";

    public static void start(EventServer server) {
        // The host is set before init so that every request of the test goes to this server.
        Constants.setHost(server.url());
        DeviceInfo before = deviceInfo();
        JalvaTo.init(RuntimeEnvironment.getApplication(), APP_ID);
        // An earlier test's start left a snapshot: wait for this start's to be filled.
        await(() -> deviceInfo() != before && deviceInfo() != null && deviceInfo().uuid != null, 5000);
    }

    public static void await(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting");
            // Conditions are polled after about every 20 milliseconds of looper idling; a
            // condition still false after millis fails the test.
            idle(20);
        }
    }

    public static List<EventServer.Event> awaitEvents(EventServer server, int count) {
        await(() -> server.events().size() >= count, 10000);
        return server.events();
    }

    /**
     * Runs the main looper for millis.
     */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The do-while drains the looper at least once, even for a zero duration.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Null stands for a snapshot not fetched yet, which getInstance signals by throwing
     * IllegalStateException.
     */
    private static DeviceInfo deviceInfo() {
        try {
            return DeviceInfo.getInstance();
        } catch (IllegalStateException notFetchedYet) {
            return null;
        }
    }
}
