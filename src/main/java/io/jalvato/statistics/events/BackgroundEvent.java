/*
 * Marks the app moving to the background, reported under a fixed category and flagged important,
 * unlike the base default.
 */
package io.jalvato.statistics.events;

/**
 * Represent app background event.
 */
public class BackgroundEvent extends Event {

    final private static int EVENT_CATEGORY = 9269;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

    @Override
    public boolean isImportant() {
        return true;
    }
}
