// The stand-in Hytale server's console: starts the server with the plugin of the manifest.json
// on the classpath, then takes typed lines from standard input (a file can be piped in) and
// prints what the players would see. The lines are listed in the README.
package com.hypixel.hytale.server.core.console;

import com.ecotale.api.EcotaleAPI;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.HarvestingDropType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.CraftRecipeEvent;
import com.hypixel.hytale.server.core.event.events.ecs.InteractivelyPickupItemEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.interaction.components.PlacedByInteractionComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.math.util.ChunkUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class ServerConsole {

    /** The console itself: it holds every permission. */
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(Message message) {
            HytaleServer.print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    private final HytaleServer server;
    private final World world;
    private final Map<String, PlayerRef> knownPlayers = new HashMap<>();
    private final Map<UUID, ItemStack> held = new HashMap<>();
    private PlayerRef current;

    private ServerConsole(HytaleServer server) {
        this.server = server;
        this.world = server.getUniverse().getDefaultWorld();
    }

    /** Usage: ServerConsole [server folder], default "server". */
    public static void main(String[] args) throws Exception {
        run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out,
                Path.of(args.length > 0 ? args[0] : "server"));
    }

    /** Starts the server, runs each line until "stop" or the end of input, then stops it. */
    public static void run(BufferedReader in, PrintStream out, Path serverDirectory) throws Exception {
        ServerConsole console = start(serverDirectory, out);
        String line;
        while ((line = in.readLine()) != null && console.execute(line)) {
            // the line ran in the condition; "stop" ends the loop
        }
        console.stop();
    }

    /** Starts a fresh server, with empty balances, in the folder. */
    public static ServerConsole start(Path serverDirectory, PrintStream out) throws Exception {
        EcotaleAPI.reset();
        return new ServerConsole(HytaleServer.start(serverDirectory, out));
    }

    /** Runs one typed line, printing it and any error; false for "stop". */
    public boolean execute(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return true;
        }
        HytaleServer.print("> " + line);
        try {
            return handle(line);
        } catch (Exception e) {
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            HytaleServer.print("ERROR: " + (cause.getMessage() != null ? cause.getMessage() : cause.toString()));
            return true;
        }
    }

    public void stop() {
        server.stop();
    }

    /** Runs one line; false for "stop". */
    private boolean handle(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "blocktype" -> registerBlockType(words);
            case "item" -> registerItem(words);
            case "block" -> setBlock(position(words, 1), words[4]);
            case "place" -> {
                Vector3i at = position(words, 1);
                setBlock(at, words[4]);
                ChunkStore chunks = world.getChunkStore();
                chunks.getStore().putComponent(chunks.getChunkReference(ChunkUtil.indexChunkFromBlock(at.x, at.z)),
                        PlacedByInteractionComponent.getComponentType(), new PlacedByInteractionComponent(player().getUuid()));
            }
            case "join" -> join(words);
            case "perm" -> player().getPermissions().addAll(Arrays.asList(words).subList(1, words.length));
            case "lang" -> player().setLanguage(words[1]);
            case "tp" -> player().setPosition(new Vector3d(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3])));
            case "hold" -> held.put(player().getUuid(), words[1].equals("none") ? null : new ItemStack(words[1], 1));
            case "console" -> server.getCommandRegistry().execute(CONSOLE, line.substring("console".length()).strip());
            case "click" -> {
                InteractiveCustomUIPage<?> page = playerComponent().getPageManager().getCustomPage();
                if (page == null) {
                    throw new IllegalStateException("No page is open");
                }
                page.click(line.substring("click".length()).strip());
            }
            case "break" -> breakBlock(position(words, 1));
            case "pickup" -> raise(new InteractivelyPickupItemEvent(new ItemStack(words[1], count(words))));
            case "craft" -> raise(new CraftRecipeEvent.Post(new ItemStack(words[1], count(words))));
            case "kill" -> {
                Store<EntityStore> store = world.getEntityStore().getStore();
                Ref<EntityStore> npc = store.addEntity();
                store.putComponent(npc, NPCEntity.getComponentType(), new NPCEntity(words[1]));
                store.putComponent(npc, DeathComponent.getComponentType(),
                        new DeathComponent(new Damage(new Damage.EntitySource(player().getReference()))));
                store.removeEntity(npc);
            }
            case "coins" -> EcotaleAPI.setPhysicalCoinsAvailable(words[1].equals("on"));
            case "balance" -> player().getPacketHandler().write("balance: " + EcotaleAPI.format(EcotaleAPI.getBalance(player().getUuid())));
            case "wait" -> Thread.sleep(Long.parseLong(words[1]));
            case "leave" -> leave();
            case "stop" -> {
                return false;
            }
            default -> {
                if (!line.startsWith("/")) {
                    throw new IllegalArgumentException("Unknown line: " + words[0]);
                }
                server.getCommandRegistry().execute(player(), line);
            }
        }
        return true;
    }

    /** blocktype ID [group=GROUP] [gather=GATHER_TYPE] [harvest] */
    private static void registerBlockType(String[] words) {
        Map<String, String> options = options(words);
        BlockBreakingDropType breaking = options.containsKey("gather") ? new BlockBreakingDropType(options.get("gather")) : null;
        HarvestingDropType harvest = options.containsKey("harvest") ? new HarvestingDropType(words[1]) : null;
        BlockGathering gathering = breaking != null || harvest != null ? new BlockGathering(breaking, harvest) : null;
        BlockType.getAssetMap().register(words[1], new BlockType(words[1], options.get("group"), gathering));
    }

    /** item ID [tool=GATHER_TYPE:QUALITY[:incorrect]]... */
    private static void registerItem(String[] words) {
        List<ItemToolSpec> specs = new ArrayList<>();
        for (String word : words) {
            if (word.startsWith("tool=")) {
                String[] spec = word.substring("tool=".length()).split(":");
                specs.add(new ItemToolSpec(spec[0], Integer.parseInt(spec[1]), spec.length > 2 && spec[2].equals("incorrect")));
            }
        }
        ItemTool tool = specs.isEmpty() ? null : new ItemTool(specs.toArray(ItemToolSpec[]::new));
        Item.getAssetMap().register(words[1], new Item(words[1], tool));
    }

    private static Map<String, String> options(String[] words) {
        Map<String, String> options = new HashMap<>();
        for (String word : Arrays.asList(words).subList(2, words.length)) {
            int equals = word.indexOf('=');
            options.put(equals < 0 ? word : word.substring(0, equals), equals < 0 ? "" : word.substring(equals + 1));
        }
        return options;
    }

    private void setBlock(Vector3i at, String blockTypeId) {
        int id = BlockType.getAssetMap().getIndex(blockTypeId);
        if (id < 0) {
            throw new IllegalArgumentException("Unknown block type: " + blockTypeId);
        }
        ChunkStore chunks = world.getChunkStore();
        BlockOperations.setBlock(chunks, chunks.getChunkSectionReferenceAtBlock(at.x, at.y, at.z), at.x, at.y, at.z, id,
                BlockType.getAssetMap().getAsset(id), 0, 0, 0);
    }

    private void breakBlock(Vector3i at) {
        ChunkStore chunks = world.getChunkStore();
        Ref<ChunkStore> section = chunks.getChunkSectionReferenceAtBlock(at.x, at.y, at.z);
        BlockType blockType = BlockType.getAssetMap().getAsset(
                chunks.getStore().getComponent(section, BlockSection.getComponentType()).get(at.x, at.y, at.z));
        if (blockType == null) {
            throw new IllegalStateException("No block at " + at.x + " " + at.y + " " + at.z);
        }
        raise(new BreakBlockEvent(held.get(player().getUuid()), at, blockType));
        setBlock(at, "Empty");
        HytaleServer.print("[world] " + player().getUsername() + " broke " + blockType.getId());
    }

    private void raise(EcsEvent event) {
        world.getEntityStore().getStore().invoke(player().getReference(), event);
    }

    /** join NAME [PERMISSION]...: the same name always has the same UUID, and becomes the current player. */
    private void join(String[] words) {
        current = knownPlayers.computeIfAbsent(words[1],
                name -> new PlayerRef(UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8)), name));
        current.getPermissions().addAll(Arrays.asList(words).subList(2, words.length));
        if (current.getReference() == null) {
            Store<EntityStore> store = world.getEntityStore().getStore();
            Ref<EntityStore> ref = store.addEntity();
            store.putComponent(ref, PlayerRef.getComponentType(), current);
            store.putComponent(ref, Player.getComponentType(), new Player(current, world));
            current.setReference(ref);
            server.getUniverse().getPlayers().put(current.getUuid(), current);
            HytaleServer.print("[server] " + current.getUsername() + " joined");
        }
    }

    private void leave() {
        PlayerRef leaving = player();
        server.getEventRegistry().dispatch(new PlayerDisconnectEvent(leaving));
        server.getUniverse().getPlayers().remove(leaving.getUuid());
        world.getEntityStore().getStore().removeEntity(leaving.getReference());
        leaving.setReference(null);
        current = null;
        HytaleServer.print("[server] " + leaving.getUsername() + " left");
    }

    private PlayerRef player() {
        if (current == null) {
            throw new IllegalStateException("No player: join NAME first");
        }
        return current;
    }

    private Player playerComponent() {
        return world.getEntityStore().getStore().getComponent(player().getReference(), Player.getComponentType());
    }

    private static Vector3i position(String[] words, int from) {
        return new Vector3i(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static int count(String[] words) {
        return words.length > 2 ? Integer.parseInt(words[2]) : 1;
    }
}
