/*
 * Event reporting a goal. Its data nests the category and action under "goal", and Param drops
 * either one from that object when it is null.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

/**
 * A goal reached in the app, named by its category and action.
 */
public class GoalEvent extends Event {

    /**
     * Sent as the last path segment of the event request.
     */
    private static final int EVENT_CATEGORY = 9360;

    private final String category;
    private final String action;

    public GoalEvent(String category, String action) {
        this.category = category;
        this.action = action;
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param().put("goal", new Param()
                .put("category", category)
                .put("action", action));
    }
}
