package com.briraren.apm.android.harvest.type;

import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

/**
 * Data that the harvest sends as one JSON array.
 */
public abstract class HarvestableArray {

    public abstract JsonArray asJsonArray();

    /**
     * The value as a JSON string, null as "".
     */
    protected JsonPrimitive optional(String value) {
        return new JsonPrimitive(value == null ? "" : value);
    }
}
