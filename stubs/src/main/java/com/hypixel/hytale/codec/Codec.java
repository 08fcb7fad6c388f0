// Stand-in for the Hytale server's codec type: reads and writes one value as JSON through Gson.
package com.hypixel.hytale.codec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

public interface Codec<T> {

    Codec<String> STRING = of(JsonElement::getAsString, JsonPrimitive::new);
    Codec<Integer> INTEGER = of(JsonElement::getAsInt, JsonPrimitive::new);
    Codec<Double> DOUBLE = of(JsonElement::getAsDouble, JsonPrimitive::new);
    Codec<Boolean> BOOLEAN = of(JsonElement::getAsBoolean, JsonPrimitive::new);
    Codec<String[]> STRING_ARRAY = of(
            json -> json.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toArray(String[]::new),
            values -> {
                JsonArray array = new JsonArray();
                for (String value : values) {
                    array.add(value);
                }
                return array;
            });

    T decode(JsonElement json);

    JsonElement encode(T value);

    static <T> Codec<T> of(java.util.function.Function<JsonElement, T> decoder,
                           java.util.function.Function<T, JsonElement> encoder) {
        return new Codec<>() {
            @Override
            public T decode(JsonElement json) {
                return decoder.apply(json);
            }

            @Override
            public JsonElement encode(T value) {
                return encoder.apply(value);
            }
        };
    }
}
