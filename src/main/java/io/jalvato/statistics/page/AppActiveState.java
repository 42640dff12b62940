package io.jalvato.statistics.page;

/**
 * Represent whether app is active, inactive or shutting down.
 */
enum AppActiveState {
    /**
     * Each constant keeps a distinct int code in state, from 1 to 3 in declaration order.
     */
    ACTIVE(1),
    INACTIVE(2),
    OFF(3);

    int state;

    AppActiveState(int state) {
        this.state = state;
    }
}
