// Stand-in for the Hytale server's plugin base class: its configs, data folder, logger and the
// server's registries. The host loads the configs, then calls setup(); shutdown() at the end.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.logger.HytaleLogger;
import com.hypixel.hytale.server.core.util.Config;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public abstract class JavaPlugin {

    private final JavaPluginInit init;
    private final HytaleLogger logger;
    private final List<Config<?>> configs = new ArrayList<>();

    protected JavaPlugin(JavaPluginInit init) {
        this.init = init;
        this.logger = new HytaleLogger(init.name());
    }

    protected <T> Config<T> withConfig(String name, BuilderCodec<T> codec) {
        Config<T> config = new Config<>(init.dataDirectory(), name, codec);
        configs.add(config);
        return config;
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public HytaleServer.CommandRegistry getCommandRegistry() {
        return HytaleServer.get().getCommandRegistry();
    }

    public HytaleServer.EventRegistry getEventRegistry() {
        return HytaleServer.get().getEventRegistry();
    }

    public HytaleServer.EntityStoreRegistry getEntityStoreRegistry() {
        return HytaleServer.get().getEntityStoreRegistry();
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    /** What the host calls on load: the configs are read, then setup() runs. */
    public void load() {
        configs.forEach(Config::load);
        setup();
    }

    /** What the host calls when the server stops. */
    public void unload() {
        shutdown();
    }
}
