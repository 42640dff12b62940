/*
 * Pairs an HTTP status with an optional body; status 400 or above, including ABRequest's 1000,
 * counts as failed.
 */
package io.jalvato.internal.networking;

public class ABResponse {
    public int status;
    public String body;

    public ABResponse(int status) {
        this.status = status;
    }

    public ABResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }

    public boolean isFailed() {
        return status >= 400;
    }
}
