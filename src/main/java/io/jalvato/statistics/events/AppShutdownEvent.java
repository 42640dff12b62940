package io.jalvato.statistics.events;

/**
 * Event that executed when tracking app shutdown.
 */
public class AppShutdownEvent extends Event {

    /**
     * Category code reported by getCategory; the event adds no data of its own.
     */
    private static final int EVENT_CATEGORY = 9260;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
