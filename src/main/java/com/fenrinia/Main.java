/*
 * Bootstraps the plugin: the constructor creates three configs from a name and a codec and stores
 * them in static fields. Setup then saves them, builds the job selector manager and five reward
 * systems, and hands each system its config section. It then registers the systems, three
 * commands, a disconnect listener and a background maintenance task. The static config fields and
 * the instance set in setup are the shared state, and the getters expose the objects built here.
 * Shutdown closes the selector manager and flushes the mob system's pending mappings one last
 * time.
 */
package com.fenrinia;

import com.fenrinia.commands.JobReloadCommand;
import com.fenrinia.commands.JobSelectorCommand;
import com.fenrinia.commands.JobToggleCommand;
import com.fenrinia.config.CraftingMappingsConfig;
import com.fenrinia.config.FenriNiaConfig;
import com.fenrinia.config.TierMappingsConfig;
import com.fenrinia.selector.JobSelectorManager;
import com.fenrinia.systems.CraftingRewardSystem;
import com.fenrinia.systems.FarmingRewardSystem;
import com.fenrinia.systems.MiningRewardSystem;
import com.fenrinia.systems.MobRewardSystem;
import com.fenrinia.systems.WoodcuttingRewardSystem;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.util.Config;

import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * FenriNia plugin entry point: loads the configs, then creates and joins the job selector, the
 * five reward systems and the commands.
 */
public class Main extends JavaPlugin {

    /** Minutes between two runs of the periodic cleanup and pending mapping flush. */
    private static final long MAINTENANCE_MINUTES = 5;

    /**
     * Public and static, and set in the constructor; every Main constructed replaces them.
     */
    public static Config<FenriNiaConfig> CONFIG;
    public static Config<TierMappingsConfig> TIER_MAPPINGS;
    public static Config<CraftingMappingsConfig> CRAFTING_MAPPINGS;

    /**
     * Set at the start of setup, so it stays null until setup has begun.
     */
    private static Main instance;

    /**
     * All six are assigned only in setup; before it runs they are null, and so are the getters'
     * results.
     */
    private JobSelectorManager jobSelectorManager;
    private MobRewardSystem mobRewardSystem;
    private MiningRewardSystem miningRewardSystem;
    private WoodcuttingRewardSystem woodcuttingRewardSystem;
    private FarmingRewardSystem farmingRewardSystem;
    private CraftingRewardSystem craftingRewardSystem;

    public Main(JavaPluginInit init) {
        super(init);
        // Done in the constructor, so the three Config objects exist before setup saves and reads
        // them.
        CONFIG = withConfig("config", FenriNiaConfig.CODEC);
        TIER_MAPPINGS = withConfig("TierMappings", TierMappingsConfig.CODEC);
        CRAFTING_MAPPINGS = withConfig("CraftingMappings", CraftingMappingsConfig.CODEC);
    }

    @Override
    protected void setup() {
        instance = this;
        // Saving at once writes the defaults on a first start.
        CONFIG.save();
        TIER_MAPPINGS.save();
        CRAFTING_MAPPINGS.save();
        // The five sections passed to init below all come from this one root object.
        FenriNiaConfig config = CONFIG.get();

        // Takes the plugin's data directory; shutdown() later calls its shutdown().
        jobSelectorManager = new JobSelectorManager(getDataDirectory());

        // Each system gets its config through init before it is registered; CraftingRewardSystem,
        // for one, ignores every event while its config is null. The mob and crafting systems also
        // take their mapping configs, read from the static fields.
        mobRewardSystem = new MobRewardSystem();
        mobRewardSystem.init(config.getMobKills(), TIER_MAPPINGS.get());
        miningRewardSystem = new MiningRewardSystem();
        miningRewardSystem.init(config.getMining());
        woodcuttingRewardSystem = new WoodcuttingRewardSystem();
        woodcuttingRewardSystem.init(config.getWoodcutting());
        farmingRewardSystem = new FarmingRewardSystem();
        farmingRewardSystem.init(config.getFarming());
        craftingRewardSystem = new CraftingRewardSystem();
        craftingRewardSystem.init(config.getCrafting(), CRAFTING_MAPPINGS.get());

        // Every system is registered on the entity store registry, in the order the systems were
        // built.
        getEntityStoreRegistry().registerSystem(mobRewardSystem);
        getEntityStoreRegistry().registerSystem(miningRewardSystem);
        getEntityStoreRegistry().registerSystem(woodcuttingRewardSystem);
        getEntityStoreRegistry().registerSystem(farmingRewardSystem);
        getEntityStoreRegistry().registerSystem(craftingRewardSystem);

        getCommandRegistry().registerCommand(new JobSelectorCommand());
        getCommandRegistry().registerCommand(new JobToggleCommand());
        getCommandRegistry().registerCommand(new JobReloadCommand());

        // The leaving player's UUID goes to the selector manager and then to the farming system;
        // no other system gets a leave call.
        getEventRegistry().register(PlayerDisconnectEvent.class, event -> {
            UUID uuid = event.getPlayerRef().getUuid();
            jobSelectorManager.onPlayerLeave(uuid);
            farmingRewardSystem.onPlayerLeave(uuid);
        });

        // A daemon thread, so it never keeps the server process alive.
        ScheduledExecutorService maintenance = Executors.newSingleThreadScheduledExecutor(r -> {
            // The thread name lets the maintenance work be told apart from the server's own
            // threads.
            Thread t = new Thread(r, "FenriNia-Maintenance");
            t.setDaemon(true);
            return t;
        });
        // The first run comes five minutes after setup, not at once, and later runs follow every
        // five minutes on this thread. Under ScheduledExecutorService rules, an exception from
        // either call stops all later runs.
        maintenance.scheduleAtFixedRate(() -> {
            farmingRewardSystem.performCleanup();
            mobRewardSystem.flushPendingMappingsNow();
        }, MAINTENANCE_MINUTES, MAINTENANCE_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * The selector manager is shut down first, then the mob mappings are flushed once more, since
     * the last scheduled flush may be up to five minutes old.
     */
    @Override
    protected void shutdown() {
        jobSelectorManager.shutdown();
        mobRewardSystem.flushPendingMappingsNow();
    }

    /**
     * Returns null until setup has run.
     */
    public static Main getInstance() {
        return instance;
    }

    public JobSelectorManager getJobSelectorManager() { return jobSelectorManager; }
    public MobRewardSystem getMobRewardSystem() { return mobRewardSystem; }
    public MiningRewardSystem getMiningRewardSystem() { return miningRewardSystem; }
    public WoodcuttingRewardSystem getWoodcuttingRewardSystem() { return woodcuttingRewardSystem; }
    public FarmingRewardSystem getFarmingRewardSystem() { return farmingRewardSystem; }
    public CraftingRewardSystem getCraftingRewardSystem() { return craftingRewardSystem; }
}
