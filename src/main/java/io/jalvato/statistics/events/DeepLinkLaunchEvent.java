/*
 * Event whose category code becomes the request's last path segment and whose data is the
 * launching link under "deeplink"; a null link leaves the data empty.
 */
package io.jalvato.statistics.events;

import io.jalvato.internal.networking.Param;
import io.jalvato.statistics.Tracker;

/**
 * The app launched through a deep link.
 */
public class DeepLinkLaunchEvent extends Event {

    private static final int EVENT_CATEGORY = 9161;

    private final String deeplink;

    public DeepLinkLaunchEvent(String deeplink) {
        this.deeplink = deeplink;
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

    @Override
    public Param getEventData(Tracker tracker) {
        return new Param().put("deeplink", deeplink);
    }
}
