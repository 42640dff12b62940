/*
 * Collects key-value pairs into one JSONObject through chained put calls. Nested Params become
 * nested objects, so a tree of Params yields one JSON document.
 */
package io.jalvato.internal.networking;

import io.jalvato.internal.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Chainable builder of a request's JSON parameters.
 */
public class Param {
    private final JSONObject json = new JSONObject();

    /**
     * A Param value is stored as its JSON object. A null value leaves the key out.
     */
    public Param put(String key, Object value) {
        if (value == null) return this;
        try {
            json.put(key, value instanceof Param ? ((Param) value).toJson() : value);
        } catch (JSONException ex) {
            Logger.e("Failed to put parameter " + key, ex);
        }
        return this;
    }

    public JSONObject toJson() {
        return json;
    }
}
