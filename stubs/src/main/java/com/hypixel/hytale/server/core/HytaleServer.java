// Stand-in for the Hytale server: its registries, its universe and translations, and the plugin
// it loads through the manifest.json on the classpath. What players would see is printed.
package com.hypixel.hytale.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class HytaleServer {

    private static volatile HytaleServer instance;
    private static volatile PrintStream out = System.out;

    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final Universe universe = new Universe(entityStoreRegistry.systems);
    private JavaPlugin plugin;

    private HytaleServer() {
    }

    public static HytaleServer get() {
        return instance;
    }

    /** Starts a fresh server in the folder: translations read, then the plugin loaded. */
    public static HytaleServer start(Path serverDirectory, PrintStream output) throws Exception {
        out = output;
        BlockType.getAssetMap().clear();
        Item.getAssetMap().clear();
        HytaleServer server = new HytaleServer();
        instance = server;
        new I18nModule(serverDirectory);
        JsonObject manifest;
        try (InputStream in = HytaleServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) {
                throw new IllegalStateException("No manifest.json on the classpath");
            }
            manifest = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String name = manifest.get("Name").getAsString();
        Path dataDirectory = serverDirectory.resolve("mods").resolve(manifest.get("Group").getAsString() + "_" + name);
        print("[server] loading " + name + " " + manifest.get("Version").getAsString());
        server.plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
                .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(name, dataDirectory));
        server.plugin.load();
        return server;
    }

    public void stop() {
        plugin.unload();
        print("[server] stopped");
    }

    public static void print(String line) {
        synchronized (HytaleServer.class) {
            out.println(line);
        }
    }

    public Universe getUniverse() {
        return universe;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    /** The server's commands by name. */
    public static class CommandRegistry {
        private final Map<String, AbstractAsyncCommand> commands = new ConcurrentHashMap<>();

        public void registerCommand(AbstractAsyncCommand command) {
            commands.put(command.getName(), command);
        }

        /** Runs a typed command line ("/name args") as the sender and waits for it to finish. */
        public void execute(CommandSender sender, String line) throws Exception {
            String name = line.substring(1).split("\\s+", 2)[0];
            AbstractAsyncCommand command = commands.get(name);
            if (command == null) {
                sender.sendMessage(Message.raw("Unknown command: /" + name));
                return;
            }
            command.execute(new CommandContext(sender, line)).get(10, TimeUnit.SECONDS);
        }
    }

    /** Listeners of the server's (non-ECS) events. */
    public static class EventRegistry {
        private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

        @SuppressWarnings("unchecked")
        public <E> void register(Class<E> type, Consumer<? super E> listener) {
            listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
        }

        public void dispatch(Object event) {
            listeners.getOrDefault(event.getClass(), List.of()).forEach(listener -> listener.accept(event));
        }
    }

    /** The systems of the worlds' entity stores. */
    public static class EntityStoreRegistry {
        private final List<Object> systems = new CopyOnWriteArrayList<>();

        public void registerSystem(Object system) {
            systems.add(system);
        }
    }
}
