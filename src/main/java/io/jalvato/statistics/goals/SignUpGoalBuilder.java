package io.jalvato.statistics.goals;

import io.jalvato.JalvaTo;
import io.jalvato.statistics.events.GoalEvent;

/**
 * Goal event builder for 'signUp' goal event. (Action = signup).
 */
public class SignUpGoalBuilder {

    private String userId;
    private String userEmail;

    /**
     * Sets the user id if provided. Send account value.
     * @param userId id of the user
     * @return Returns this builder
     */
    public SignUpGoalBuilder setUserId(String userId) {
        // Writes the value to the shared tracker right away, before build is called.
        JalvaTo.getTracker().setUserId(userId);
        this.userId = userId;
        return this;
    }

    /**
     * Sets user's email if provided. Send account value.
     * @param userEmail email of the user
     * @return Returns this builder
     */
    public SignUpGoalBuilder setUserEmail(String userEmail) {
        JalvaTo.getTracker().setUserEmail(userEmail);
        this.userEmail = userEmail;
        return this;
    }

    public GoalEvent build() {
        // The stored id and email are not passed to the event; they reach the tracker only through
        // the setters.
        return new GoalEvent("jalvato.user", "signup");
    }

}
