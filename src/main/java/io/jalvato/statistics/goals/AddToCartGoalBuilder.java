package io.jalvato.statistics.goals;

import io.jalvato.statistics.events.GoalEvent;

/**
 * Goal event builder for 'addToCart' goal event. (Action = addedToCart).
 */
public class AddToCartGoalBuilder {

    /**
     * Build a 'addToCart' goal event.
     *
     * @return built 'addToCart' goal event.
     */
    public GoalEvent build() {
        // Takes no input; each call returns a new event built from the same fixed strings.
        return new GoalEvent("jalvato.product", "addedToCart");
    }

}
