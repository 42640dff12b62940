/*
 * Copies JalvaTo attribution values onto the current Appboy user. sendAttribution gets the Appboy
 * instance for the context and builds an AttributionData from channel, campaign, ad_group and
 * ad_creative. It sets that on the user, then stores content, medium and term as custom string
 * attributes. Any failure along the way, including a missing class or method, is caught and
 * logged, so the caller never sees an exception.
 */
package io.jalvato.integration;

import android.content.Context;

import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.Attribution;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Integrates JalvaTo with Appboy
 */
public class AppboyIntegrator implements Integrator {
    /**
     * Nothing is sent to Appboy at install time; only sendAttribution talks to it.
     */
    @Override
    public void onInstall(Context context) {

    }

    @Override
    public void sendAttribution(Context context, Attribution attribution) {
        // Appboy is accessed through reflection so the SDK stays optional
        try {
            Class<?> appboyClass = Class.forName("com.appboy.Appboy");
            Method appboyGetInstance = appboyClass.getMethod("getInstance", Context.class);
            Object appboyInstance = appboyGetInstance.invoke(null, context);

            Method appboyGetCurrentUser = appboyClass.getMethod("getCurrentUser");
            Object appboyUser = appboyGetCurrentUser.invoke(appboyInstance);

            Class<?> attributionDataClass = Class.forName("com.appboy.models.outgoing.AttributionData");
            Constructor<?> attributionDataInit = attributionDataClass.getConstructor(String.class,
                    String.class, String.class, String.class);
            // Argument order must match the four-string AttributionData constructor looked up
            // above.
            Object attributionData = attributionDataInit.newInstance(
                    attribution.get("channel"),
                    attribution.get("campaign"),
                    attribution.get("ad_group"),
                    attribution.get("ad_creative"));

            Class<?> appboyUserClass = Class.forName("com.appboy.AppboyUser");
            Method appboyUserSetAttribution = appboyUserClass.getMethod("setAttributionData", attributionDataClass);
            appboyUserSetAttribution.invoke(appboyUser, attributionData);

            Method setCustomUserAttribute = appboyUserClass.getMethod("setCustomUserAttribute", String.class, String.class);
            setCustomUserAttribute.invoke(appboyUser, "content", attribution.get("content"));
            setCustomUserAttribute.invoke(appboyUser, "medium", attribution.get("medium"));
            setCustomUserAttribute.invoke(appboyUser, "term", attribution.get("term"));

            Logger.d("Sent attribution data to Appboy.");
        } catch (Exception err) {
            // Errors thrown inside Appboy's own methods also land here, wrapped by invoke, so this
            // message can appear even when the SDK is present.
            Logger.e("Appboy SDK not found! Please integrate Appboy SDK to your app first.", err);
        }
    }
}
