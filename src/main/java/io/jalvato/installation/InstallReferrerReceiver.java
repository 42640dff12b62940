/*
 * Turns the store's install referrer broadcast into an Attribution. Every registered integrator is
 * told of the install and then given that attribution. A decoded link parameter, when present, is
 * passed on as a SimpleLink.
 */
package io.jalvato.installation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.jalvato.JalvaTo;
import io.jalvato.integration.Integrator;
import io.jalvato.statistics.Attribution;

/**
 * Receives the store's INSTALL_REFERRER broadcast and hands its attribution to the integrators,
 * and its link, when there is one, to the SimpleLink handler.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A broadcast without the referrer extra is ignored: no integrator is called and no link
        // is handled.
        if (referrer == null) return;

        Attribution attribution = new Attribution(referrer);
        for (Integrator integrator : JalvaTo.integrators) {
            integrator.onInstall(context);
            integrator.sendAttribution(context, attribution);
        }

        String link = attribution.get("link");
        if (link != null) SimpleLink.callHandler(new SimpleLink(link), context);
    }
}
