/*
 * Records which start-up states have been reached and lets threads block until one is. Setting and
 * waiting both use the class's own monitor.
 */
package io.jalvato.statistics;

import java.util.EnumSet;
import java.util.Set;

/**
 * States of the SDK's start that work can wait for.
 */
public class StateContainer {
    public enum State {
        DEVICE_INFO_FETCHED
    }

    private static final Set<State> states = EnumSet.noneOf(State.class);

    public static synchronized void setState(State state) {
        states.add(state);
        StateContainer.class.notifyAll();
    }

    /**
     * Returns once the state is set, or when millis have passed without it.
     */
    public static synchronized void waitFor(State state, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Each pass waits only for the time still left. With millis 3000 and a wakeup after 1000,
        // the next wait is 2000. A millis of zero or less returns at once.
        for (long left = millis; !states.contains(state) && left > 0; left = end - System.currentTimeMillis()) {
            try {
                StateContainer.class.wait(left);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored for the caller before the wait is given up.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
