// Stand-in for the Appboy SDK's user: it keeps what it is given, so that it can be read back.
package com.appboy;

import com.appboy.models.outgoing.AttributionData;

import java.util.HashMap;
import java.util.Map;

/**
 * Setters always return true, where the SDK can reject bad input.
 */
public class AppboyUser {
    public AttributionData attributionData;
    public final Map<String, String> customAttributes = new HashMap<>();

    public boolean setAttributionData(AttributionData attributionData) {
        this.attributionData = attributionData;
        return true;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        customAttributes.put(key, value);
        return true;
    }
}
