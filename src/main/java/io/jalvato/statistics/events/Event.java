package io.jalvato.statistics.events;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

/**
 * Abstract event class.
 */
abstract public class Event {

    /**
     * Get event data
     *
     * @param tracker current tracker
     * @return event data
     */
    public Param getEventData(Tracker tracker)  {
        // Carries no fields by default; subclasses override this to add their event data.
        return new Param();
    }

    /**
     * Returns event category
     *
     * @return category int representation
     */
    public abstract int getCategory();

    /**
     * Returns boolean representation whether event can be sent to server
     * @return whether event can be sent to server
     */
    public boolean canBeSent() {
        // By default every event may be sent and is not important, unless a subclass overrides
        // these.
        return true;
    }

    /**
     * A function that is executed before event is sent.
     */
    public void onBeforeSendingEvent() { }

    /**
     * Returns boolean representation if the given event is important
     *
     * @return whether event is important or not
     */
    public boolean isImportant() {
        return false;
    }
}
