// Stand-in for the Hytale server's plugin config: <name>.json in the plugin's data folder.
package com.hypixel.hytale.server.core.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class Config<T> {

    private final Path file;
    private final BuilderCodec<T> codec;
    private T value;

    public Config(Path dataDirectory, String name, BuilderCodec<T> codec) {
        this.file = dataDirectory.resolve(name + ".json");
        this.codec = codec;
        this.value = codec.getDefaultValue();
    }

    /** Reads the file; a missing file gives the defaults. */
    public T load() {
        try {
            value = Files.exists(file) ? codec.decode(JsonParser.parseString(Files.readString(file))) : codec.getDefaultValue();
            return value;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public T get() {
        return value;
    }

    public void save() {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(codec.encode(value)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
