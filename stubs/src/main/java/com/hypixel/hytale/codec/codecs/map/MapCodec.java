// Stand-in for the Hytale server's map codec: a JSON object of string keys, order kept.
package com.hypixel.hytale.codec.codecs.map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapCodec<V> implements Codec<Map<String, V>> {

    private final Codec<V> valueCodec;

    public MapCodec(Codec<V> valueCodec) {
        this.valueCodec = valueCodec;
    }

    @Override
    public Map<String, V> decode(JsonElement json) {
        Map<String, V> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            map.put(entry.getKey(), valueCodec.decode(entry.getValue()));
        }
        return map;
    }

    @Override
    public JsonElement encode(Map<String, V> map) {
        JsonObject json = new JsonObject();
        map.forEach((key, value) -> json.add(key, valueCodec.encode(value)));
        return json;
    }
}
