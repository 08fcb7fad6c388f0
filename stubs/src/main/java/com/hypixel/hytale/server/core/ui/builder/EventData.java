// Stand-in for the Hytale server's UI event data: the key-value pairs a binding sends back.
package com.hypixel.hytale.server.core.ui.builder;

import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;

public final class EventData {

    private final Map<String, String> values = new LinkedHashMap<>();

    public static EventData of(String key, String value) {
        EventData data = new EventData();
        data.values.put(key, value);
        return data;
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        values.forEach(json::addProperty);
        return json;
    }
}
