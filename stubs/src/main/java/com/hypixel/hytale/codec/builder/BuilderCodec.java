// Stand-in for the Hytale server's builder codec: an object codec made of keyed fields. Keys
// missing from the JSON keep the object's defaults; fields whose getter gives null are not written.
package com.hypixel.hytale.codec.builder;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

public class BuilderCodec<T> implements Codec<T> {

    /** Sets a decoded value on the object; the third argument is unused extra information. */
    @FunctionalInterface
    public interface Setter<T, F> {
        void accept(T object, F value, Object extraInfo);
    }

    private record Field<T, F>(KeyedCodec<F> key, Setter<T, F> setter, BiFunction<T, Object, F> getter) {
    }

    private final Supplier<T> constructor;
    private final List<Field<T, ?>> fields;

    private BuilderCodec(Supplier<T> constructor, List<Field<T, ?>> fields) {
        this.constructor = constructor;
        this.fields = fields;
    }

    public static <T> Builder<T> builder(Class<T> type, Supplier<T> constructor) {
        return new Builder<>(constructor);
    }

    /** A new object holding its defaults. */
    public T getDefaultValue() {
        return constructor.get();
    }

    @Override
    public T decode(JsonElement json) {
        T object = constructor.get();
        JsonObject source = json.getAsJsonObject();
        for (Field<T, ?> field : fields) {
            read(object, field, source.get(field.key().key()));
        }
        return object;
    }

    private static <T, F> void read(T object, Field<T, F> field, JsonElement json) {
        if (json != null && !json.isJsonNull()) {
            // In this stub, the setter always gets null for its extra information. The server's
            // codecs instead hand an extra-info object to each setter they call.
            field.setter().accept(object, field.key().codec().decode(json), null);
        }
    }

    @Override
    public JsonElement encode(T object) {
        JsonObject json = new JsonObject();
        for (Field<T, ?> field : fields) {
            write(object, field, json);
        }
        return json;
    }

    private static <T, F> void write(T object, Field<T, F> field, JsonObject json) {
        // The getter also gets null for its extra information here, where the server's codecs pass
        // an extra-info object.
        F value = field.getter().apply(object, null);
        if (value != null) {
            json.add(field.key().key(), field.key().codec().encode(value));
        }
    }

    public static class Builder<T> {
        private final Supplier<T> constructor;
        private final List<Field<T, ?>> fields = new ArrayList<>();

        private Builder(Supplier<T> constructor) {
            this.constructor = constructor;
        }

        public <F> FieldStep<T, F> append(KeyedCodec<F> key, Setter<T, F> setter, BiFunction<T, Object, F> getter) {
            return new FieldStep<>(this, new Field<>(key, setter, getter));
        }

        public BuilderCodec<T> build() {
            return new BuilderCodec<>(constructor, List.copyOf(fields));
        }
    }

    public static class FieldStep<T, F> {
        private final Builder<T> builder;
        private final Field<T, F> field;

        private FieldStep(Builder<T> builder, Field<T, F> field) {
            this.builder = builder;
            this.field = field;
        }

        public Builder<T> add() {
            builder.fields.add(field);
            return builder;
        }
    }
}
