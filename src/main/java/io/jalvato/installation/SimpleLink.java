/*
 * Holds one process-wide handler for install-time links: setHandler stores it in a static field,
 * and callHandler logs the link's URI and then passes it with the context to that handler, doing
 * nothing further when none is set.
 */
package io.jalvato.installation;

import android.content.Context;

import io.jalvato.Link;
import io.jalvato.internal.log.Logger;

public class SimpleLink extends Link {
    private static SimpleLinkHandler simpleLinkHandler;

    public SimpleLink(String uriString) {
        super(uriString);
    }

    public static void setHandler(SimpleLinkHandler handler) {
        simpleLinkHandler = handler;
    }

    public interface SimpleLinkHandler {
        void onInstall(Context context, SimpleLink referredLink);
    }

    static void callHandler(SimpleLink referredLink, Context context){
        Logger.d("Incoming SimpleLink : " + referredLink.getUri());
        if(simpleLinkHandler == null) {
            return;
        }
        simpleLinkHandler.onInstall(context, referredLink);
    }

}
