/*
 * Describes the whole plugin config as a tree of nested classes, each with its own BuilderCodec
 * whose setters assign into fields that already hold defaults. The root holds seven sections: job
 * selector, VIP tiers and five job sections. Every job section is built through jobBuilder, so all
 * of them share the Enabled and Security keys before their own. Map-valued defaults are filled in
 * instance initialisers, and a map key present in the file replaces the whole map rather than
 * merging with it. Beyond storage, VipConfig and ToolQualityConfig compute multipliers, and the
 * selector section turns raw job keys into JobType values.
 */
package com.fenrinia.config;

import com.fenrinia.selector.JobType;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Root of the plugin config: the job selector, VIP tiers and one section per job. Each section
 * keeps its defaults in field initialisers, so a missing key falls back to them.
 */
public class FenriNiaConfig {

    /**
     * Each setter replaces a whole section object, so a section present in the file is decoded by
     * its own codec, where missing keys keep that section's field defaults.
     */
    public static final BuilderCodec<FenriNiaConfig> CODEC = BuilderCodec.builder(FenriNiaConfig.class, FenriNiaConfig::new)
            .append(new KeyedCodec<>("JobSelector", JobSelectorConfig.CODEC),
                    (cfg, value, data) -> cfg.jobSelector = value,
                    (cfg, data) -> cfg.jobSelector).add()
            .append(new KeyedCodec<>("VipMultipliers", VipConfig.CODEC),
                    (cfg, value, data) -> cfg.vipMultipliers = value,
                    (cfg, data) -> cfg.vipMultipliers).add()
            .append(new KeyedCodec<>("Mining", MiningConfig.CODEC),
                    (cfg, value, data) -> cfg.mining = value,
                    (cfg, data) -> cfg.mining).add()
            .append(new KeyedCodec<>("Woodcutting", WoodcuttingConfig.CODEC),
                    (cfg, value, data) -> cfg.woodcutting = value,
                    (cfg, data) -> cfg.woodcutting).add()
            .append(new KeyedCodec<>("Farming", FarmingConfig.CODEC),
                    (cfg, value, data) -> cfg.farming = value,
                    (cfg, data) -> cfg.farming).add()
            .append(new KeyedCodec<>("MobKills", MobKillsConfig.CODEC),
                    (cfg, value, data) -> cfg.mobKills = value,
                    (cfg, data) -> cfg.mobKills).add()
            .append(new KeyedCodec<>("Crafting", CraftingConfig.CODEC),
                    (cfg, value, data) -> cfg.crafting = value,
                    (cfg, data) -> cfg.crafting).add()
            .build();

    /**
     * The getters below return these objects directly, not copies, so any holder of a section,
     * such as a reward system given it through init, sees changes made through it.
     */
    private JobSelectorConfig jobSelector = new JobSelectorConfig();
    private VipConfig vipMultipliers = new VipConfig();
    private MiningConfig mining = new MiningConfig();
    private WoodcuttingConfig woodcutting = new WoodcuttingConfig();
    private FarmingConfig farming = new FarmingConfig();
    private MobKillsConfig mobKills = new MobKillsConfig();
    private CraftingConfig crafting = new CraftingConfig();

    public JobSelectorConfig getJobSelector() {
        return jobSelector;
    }

    public VipConfig getVipMultipliers() {
        return vipMultipliers;
    }

    public MiningConfig getMining() {
        return mining;
    }

    public WoodcuttingConfig getWoodcutting() {
        return woodcutting;
    }

    public FarmingConfig getFarming() {
        return farming;
    }

    public MobKillsConfig getMobKills() {
        return mobKills;
    }

    public CraftingConfig getCrafting() {
        return crafting;
    }

    // ===================== JOB SELECTOR =====================

    /** Job selector switch, slot default, offered jobs, starting jobs and row display per job. */
    public static class JobSelectorConfig {

        /**
         * Jobs are stored as plain string arrays and display rows as a map keyed by job config
         * key; nothing here checks those keys against JobType.
         */
        public static final BuilderCodec<JobSelectorConfig> CODEC = BuilderCodec.builder(JobSelectorConfig.class, JobSelectorConfig::new)
                .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
                        (cfg, value, data) -> cfg.enabled = value,
                        (cfg, data) -> cfg.enabled).add()
                .append(new KeyedCodec<>("DefaultMaxJobs", Codec.INTEGER),
                        (cfg, value, data) -> cfg.defaultMaxJobs = value,
                        (cfg, data) -> cfg.defaultMaxJobs).add()
                .append(new KeyedCodec<>("AvailableJobs", Codec.STRING_ARRAY),
                        (cfg, value, data) -> cfg.availableJobs = value,
                        (cfg, data) -> cfg.availableJobs).add()
                .append(new KeyedCodec<>("DefaultJobs", Codec.STRING_ARRAY),
                        (cfg, value, data) -> cfg.defaultJobs = value,
                        (cfg, data) -> cfg.defaultJobs).add()
                .append(new KeyedCodec<>("JobDisplay", new MapCodec<>(JobDisplayConfig.CODEC)),
                        (cfg, value, data) -> cfg.jobDisplay = value,
                        (cfg, data) -> cfg.jobDisplay).add()
                .build();

        /**
         * The default turns the selector on; setEnabled can change it at run time.
         */
        private boolean enabled = true;
        /**
         * There is no range check here, so zero or a negative value is returned exactly as given.
         */
        private int defaultMaxJobs = 1;
        /**
         * Raw keys; only getAvailableJobsSet and getAvailableJobsList filter out unknown ones.
         */
        private String[] availableJobs = {"mining", "woodcutting", "farming", "mob_kills", "crafting"};
        /**
         * Never filtered against JobType or against availableJobs in this class.
         */
        private String[] defaultJobs = {"mining"};
        /**
         * Looked up with JobType.configKey(), so an entry whose key matches no job's config key is
         * never reached by getJobDisplay.
         */
        private Map<String, JobDisplayConfig> jobDisplay = new LinkedHashMap<>();

        {
            // These five rows are defaults only; a JobDisplay key in the file replaces the whole
            // map, and any job left out of it gets null from getJobDisplay.
            jobDisplay.put("mining", new JobDisplayConfig("Tool_Pickaxe_Adamantite", "Rare ores pay more"));
            jobDisplay.put("woodcutting", new JobDisplayConfig("Weapon_Axe_Crude", "Bigger trees pay more"));
            jobDisplay.put("farming", new JobDisplayConfig("Plant_Crop_Wheat_Item", "Every harvest pays"));
            jobDisplay.put("mob_kills", new JobDisplayConfig("Weapon_Sword_Cobalt", "Stronger mobs pay more"));
            jobDisplay.put("crafting", new JobDisplayConfig("Bench_WorkBench", "Advanced items pay more"));
        }

        public boolean isEnabled() {
            return enabled;
        }

        /**
         * The only setter in these config classes; it changes this in-memory object and nothing
         * here writes the change back to the file.
         */
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public int getDefaultMaxJobs() {
            return defaultMaxJobs;
        }

        /** Raw job keys as configured, unknown ones included. */
        public List<String> getAvailableJobs() {
            // Arrays.asList is backed by the array: set() writes through to the config, while add
            // and remove throw UnsupportedOperationException.
            return Arrays.asList(availableJobs);
        }

        public List<String> getDefaultJobs() {
            // Backed by the config's array in the same way, so the list has a fixed size.
            return Arrays.asList(defaultJobs);
        }

        /** Known jobs in configured order, each once. */
        public List<JobType> getAvailableJobsList() {
            // A fresh ArrayList, so callers may change it without touching the config.
            return new ArrayList<>(getAvailableJobsSet());
        }

        /** Unknown keys are dropped and repeats kept once, in configured order. */
        public Set<JobType> getAvailableJobsSet() {
            // The LinkedHashSet keeps first-seen order and ignores repeats; with {"mining", "x",
            // "mining"} and only "mining" known, the result holds that one job once.
            Set<JobType> jobs = new LinkedHashSet<>();
            for (String key : availableJobs) {
                JobType job = JobType.fromConfigKey(key);
                // fromConfigKey returning null marks an unknown key, which is skipped rather than
                // failing.
                if (job != null) {
                    jobs.add(job);
                }
            }
            return jobs;
        }

        /** The display entry under the job's config key, or null. */
        public JobDisplayConfig getJobDisplay(JobType job) {
            // A null job throws NullPointerException here, from configKey().
            return jobDisplay.get(job.configKey());
        }
    }

    /** Icon and bonus text shown in a job's selector row. */
    public static class JobDisplayConfig {

        /**
         * Both keys are plain strings; an entry that omits one keeps the empty-string default
         * below.
         */
        public static final BuilderCodec<JobDisplayConfig> CODEC = BuilderCodec.builder(JobDisplayConfig.class, JobDisplayConfig::new)
                .append(new KeyedCodec<>("IconItemId", Codec.STRING),
                        (cfg, value, data) -> cfg.iconItemId = value,
                        (cfg, data) -> cfg.iconItemId).add()
                .append(new KeyedCodec<>("BonusSummary", Codec.STRING),
                        (cfg, value, data) -> cfg.bonusSummary = value,
                        (cfg, data) -> cfg.bonusSummary).add()
                .build();

        private String iconItemId = "";
        private String bonusSummary = "";

        /**
         * The codec builds entries through this no-argument constructor, then applies the decoded
         * keys.
         */
        public JobDisplayConfig() {
        }

        public JobDisplayConfig(String iconItemId, String bonusSummary) {
            this.iconItemId = iconItemId;
            this.bonusSummary = bonusSummary;
        }

        public String getIconItemId() {
            return iconItemId;
        }

        public String getBonusSummary() {
            return bonusSummary;
        }
    }

    // ===================== VIP =====================

    /** Permission-based VIP tiers; a player gets the best multiplier and chance bonus they hold. */
    public static class VipConfig {

        /**
         * Tier names are only map keys: the calculations below go over the values alone, so
         * renaming a tier changes nothing.
         */
        public static final BuilderCodec<VipConfig> CODEC = BuilderCodec.builder(VipConfig.class, VipConfig::new)
                .append(new KeyedCodec<>("Tiers", new MapCodec<>(VipTier.CODEC)),
                        (cfg, value, data) -> cfg.tiers = value,
                        (cfg, data) -> cfg.tiers).add()
                .build();

        private Map<String, VipTier> tiers = new LinkedHashMap<>();

        {
            // Defaults only; a Tiers key in the file replaces both entries.
            tiers.put("VIP", new VipTier("fenrinia.vip", 1.5f, 10));
            tiers.put("MVP", new VipTier("fenrinia.mvp", 2.0f, 20));
        }

        /** Highest multiplier among held tiers, or 1 when none is held. */
        public float calculateMultiplier(PlayerRef player) {
            // Multipliers do not stack: a player holding both default permissions gets max(1.5,
            // 2.0) = 2.0, and one holding neither gets 1.0. A held tier whose multiplier is under
            // 1 still wins when it is the only one held.
            return tiers.values().stream()
                    .filter(tier -> player.hasPermission(tier.permission))
                    .map(tier -> tier.multiplier)
                    .max(Float::compare)
                    .orElse(1.0f);
        }

        /** Highest chance bonus among held tiers, or 0 when none is held. */
        public int calculateChanceBonus(PlayerRef player) {
            // Chosen independently of the multiplier, so the two results can come from different
            // tiers; with both defaults held the bonus is max(10, 20) = 20.
            return tiers.values().stream()
                    .filter(tier -> player.hasPermission(tier.permission))
                    .mapToInt(tier -> tier.chanceBonus)
                    .max()
                    .orElse(0);
        }

        /**
         * True even for a held tier whose multiplier is 1 and whose bonus is 0.
         */
        public boolean hasAnyVip(PlayerRef player) {
            return tiers.values().stream().anyMatch(tier -> player.hasPermission(tier.permission));
        }
    }

    /** One VIP tier: the permission that grants it, its reward multiplier and drop chance bonus. */
    public static class VipTier {

        /**
         * Multiplier is a double in the file but a float in memory: 1.1 decodes to the nearest
         * float and writes back as about 1.100000023841858.
         */
        public static final BuilderCodec<VipTier> CODEC = BuilderCodec.builder(VipTier.class, VipTier::new)
                .append(new KeyedCodec<>("Permission", Codec.STRING),
                        (tier, value, data) -> tier.permission = value,
                        (tier, data) -> tier.permission).add()
                .append(new KeyedCodec<>("Multiplier", Codec.DOUBLE),
                        (tier, value, data) -> tier.multiplier = value.floatValue(),
                        (tier, data) -> (double) tier.multiplier).add()
                .append(new KeyedCodec<>("ChanceBonus", Codec.INTEGER),
                        (tier, value, data) -> tier.chanceBonus = value,
                        (tier, data) -> tier.chanceBonus).add()
                .build();

        private String permission = "";
        /**
         * These defaults, multiplier 1 and bonus 0, leave the results the same as holding no tier.
         */
        private float multiplier = 1.0f;
        private int chanceBonus = 0;

        /**
         * Needed by the codec, which creates tiers through VipTier::new before setting keys.
         */
        public VipTier() {
        }

        public VipTier(String permission, float multiplier, int chanceBonus) {
            this.permission = permission;
            this.multiplier = multiplier;
            this.chanceBonus = chanceBonus;
        }
    }

    // ===================== SHARED JOB PARTS =====================

    /** Anti-farm switch and hourly cap on value a job may inject. */
    public static class SecurityConfig {

        /**
         * Two keys: the anti-farm switch and the hourly injection cap.
         */
        public static final BuilderCodec<SecurityConfig> CODEC = BuilderCodec.builder(SecurityConfig.class, SecurityConfig::new)
                .append(new KeyedCodec<>("AntiFarmEnabled", Codec.BOOLEAN),
                        (cfg, value, data) -> cfg.antiFarmEnabled = value,
                        (cfg, data) -> cfg.antiFarmEnabled).add()
                .append(new KeyedCodec<>("MaxGlobalInjectionPerHour", Codec.DOUBLE),
                        (cfg, value, data) -> cfg.maxGlobalInjectionPerHour = value,
                        (cfg, data) -> cfg.maxGlobalInjectionPerHour).add()
                .build();

        private boolean antiFarmEnabled = true;
        /**
         * Returned as configured, with no range check; zero or a negative cap passes through
         * unchanged.
         */
        private double maxGlobalInjectionPerHour = 100000.0;

        public boolean isAntiFarmEnabled() {
            return antiFarmEnabled;
        }

        public double getMaxGlobalInjectionPerHour() {
            return maxGlobalInjectionPerHour;
        }
    }

    /** Keys every job section shares: Enabled and Security. */
    public abstract static class JobConfig {

        /**
         * Protected so the setters in jobBuilder, typed by a subclass T, can assign them; every
         * section starts enabled with a default SecurityConfig.
         */
        protected boolean enabled = true;
        protected SecurityConfig security = new SecurityConfig();

        /** A section builder with Enabled and Security already appended. */
        protected static <T extends JobConfig> BuilderCodec.Builder<T> jobBuilder(Class<T> type, Supplier<T> constructor) {
            // Returns the unbuilt builder so each subclass can append its own keys and then call
            // build(); this is what gives every job section Enabled and Security.
            return BuilderCodec.builder(type, constructor)
                    .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
                            (cfg, value, data) -> cfg.enabled = value,
                            (cfg, data) -> cfg.enabled).add()
                    .append(new KeyedCodec<>("Security", SecurityConfig.CODEC),
                            (cfg, value, data) -> cfg.security = value,
                            (cfg, data) -> cfg.security).add();
        }

        public boolean isEnabled() {
            return enabled;
        }

        public SecurityConfig getSecurity() {
            return security;
        }
    }

    // ===================== JOBS =====================

    /** Reward per ore name. */
    public static class MiningConfig extends JobConfig {

        /**
         * Adds only the Ores map on top of the shared keys.
         */
        public static final BuilderCodec<MiningConfig> CODEC = jobBuilder(MiningConfig.class, MiningConfig::new)
                .append(new KeyedCodec<>("Ores", new MapCodec<>(TierConfig.CODEC)),
                        (cfg, value, data) -> cfg.ores = value,
                        (cfg, data) -> cfg.ores).add()
                .build();

        private Map<String, TierConfig> ores = new LinkedHashMap<>();

        {
            // Defaults only; an Ores key in the file replaces all three.
            ores.put("Copper", new TierConfig(1, 3, 100));
            ores.put("Iron", new TierConfig(2, 6, 100));
            ores.put("Gold", new TierConfig(5, 12, 100));
        }

        /**
         * Unlike trees and crops there is no lookup with a fallback: callers get the raw map,
         * where an ore name not in it yields null.
         */
        public Map<String, TierConfig> getOres() {
            return ores;
        }
    }

    /** Reward per tree species, felled-tree size limits, tool bonus and extra wood blocks. */
    public static class WoodcuttingConfig extends JobConfig {

        /**
         * Adds five keys to the shared ones: tree rewards, size limits, tool quality and the
         * custom block map.
         */
        public static final BuilderCodec<WoodcuttingConfig> CODEC = jobBuilder(WoodcuttingConfig.class, WoodcuttingConfig::new)
                .append(new KeyedCodec<>("Trees", new MapCodec<>(TierConfig.CODEC)),
                        (cfg, value, data) -> cfg.trees = value,
                        (cfg, data) -> cfg.trees).add()
                .append(new KeyedCodec<>("MinTreeBlocks", Codec.INTEGER),
                        (cfg, value, data) -> cfg.minTreeBlocks = value,
                        (cfg, data) -> cfg.minTreeBlocks).add()
                .append(new KeyedCodec<>("MaxTreeBlocks", Codec.INTEGER),
                        (cfg, value, data) -> cfg.maxTreeBlocks = value,
                        (cfg, data) -> cfg.maxTreeBlocks).add()
                .append(new KeyedCodec<>("ToolQuality", ToolQualityConfig.CODEC),
                        (cfg, value, data) -> cfg.toolQuality = value,
                        (cfg, data) -> cfg.toolQuality).add()
                .append(new KeyedCodec<>("CustomWoodBlocks", new MapCodec<>(Codec.STRING)),
                        (cfg, value, data) -> cfg.customWoodBlocks = value,
                        (cfg, data) -> cfg.customWoodBlocks).add()
                .build();

        private Map<String, TierConfig> trees = new LinkedHashMap<>();
        /**
         * Nothing here checks that the minimum is at most the maximum or that either is positive.
         */
        private int minTreeBlocks = 3;
        private int maxTreeBlocks = 64;
        private ToolQualityConfig toolQuality = new ToolQualityConfig();
        /**
         * Empty by default, so only name detection applies until entries are added.
         */
        private Map<String, String> customWoodBlocks = new LinkedHashMap<>();

        {
            // Defaults only; a Trees key in the file replaces both.
            trees.put("Oak", new TierConfig(2, 4, 100));
            trees.put("Birch", new TierConfig(2, 4, 100));
        }

        public Map<String, TierConfig> getTrees() {
            return trees;
        }

        /** The species' reward, or a 1..1 @100% default when it has none. Never null. */
        public TierConfig getTreeReward(String species) {
            TierConfig tier = trees.get(species);
            // A miss builds a fresh TierConfig on each call and stores nothing, so the map never
            // grows through this lookup.
            return tier != null ? tier : new TierConfig();
        }

        public int getMinTreeBlocks() {
            return minTreeBlocks;
        }

        public int getMaxTreeBlocks() {
            return maxTreeBlocks;
        }

        public ToolQualityConfig getToolQuality() {
            return toolQuality;
        }

        /** Block id -> species, for wood blocks the name detection misses. */
        public Map<String, String> getCustomWoodBlocks() {
            return customWoodBlocks;
        }
    }

    /** Reward multiplier that grows with tool quality, up to a cap. */
    public static class ToolQualityConfig {

        /**
         * Three keys: the switch, the bonus per quality point and the cap.
         */
        public static final BuilderCodec<ToolQualityConfig> CODEC = BuilderCodec.builder(ToolQualityConfig.class, ToolQualityConfig::new)
                .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
                        (cfg, value, data) -> cfg.enabled = value,
                        (cfg, data) -> cfg.enabled).add()
                .append(new KeyedCodec<>("BonusPerQuality", Codec.DOUBLE),
                        (cfg, value, data) -> cfg.bonusPerQuality = value,
                        (cfg, data) -> cfg.bonusPerQuality).add()
                .append(new KeyedCodec<>("MaxMultiplier", Codec.DOUBLE),
                        (cfg, value, data) -> cfg.maxMultiplier = value,
                        (cfg, data) -> cfg.maxMultiplier).add()
                .build();

        /**
         * Enabled by default, so quality changes rewards unless the file turns it off.
         */
        private boolean enabled = true;
        private double bonusPerQuality = 0.1;
        private double maxMultiplier = 2.0;

        /** 1 + quality × bonus, capped at MaxMultiplier; 1 when disabled. Quality 5 gives 1.5. */
        public float calculateMultiplier(int quality) {
            if (!enabled) {
                return 1.0f;
            }
            // Computed in double, then narrowed to float. Quality 15 gives 1 + 1.5 = 2.5, capped
            // to 2.0; quality 0 gives 1.0. There is no lower bound, so quality -3 gives 0.7.
            return (float) Math.min(maxMultiplier, 1.0 + quality * bonusPerQuality);
        }
    }

    /** Reward per crop name. */
    public static class FarmingConfig extends JobConfig {

        /**
         * Adds only the Crops map on top of the shared keys.
         */
        public static final BuilderCodec<FarmingConfig> CODEC = jobBuilder(FarmingConfig.class, FarmingConfig::new)
                .append(new KeyedCodec<>("Crops", new MapCodec<>(TierConfig.CODEC)),
                        (cfg, value, data) -> cfg.crops = value,
                        (cfg, data) -> cfg.crops).add()
                .build();

        private Map<String, TierConfig> crops = new LinkedHashMap<>();

        {
            // Defaults only; a Crops key in the file replaces both.
            crops.put("Wheat", new TierConfig(1, 2, 100));
            crops.put("Carrot", new TierConfig(1, 2, 100));
        }

        public Map<String, TierConfig> getCrops() {
            return crops;
        }

        /** The crop's reward, or a 1..1 @100% default when it has none. Never null. */
        public TierConfig getCropReward(String crop) {
            TierConfig tier = crops.get(crop);
            // As with trees, a miss returns a new default each time and leaves the map unchanged.
            return tier != null ? tier : new TierConfig();
        }
    }

    /** Reward per mob tier; mobs map to tiers through TierMappingsConfig. */
    public static class MobKillsConfig extends JobConfig {

        /**
         * Adds the Tiers map and the name of the fallback tier.
         */
        public static final BuilderCodec<MobKillsConfig> CODEC = jobBuilder(MobKillsConfig.class, MobKillsConfig::new)
                .append(new KeyedCodec<>("Tiers", new MapCodec<>(TierConfig.CODEC)),
                        (cfg, value, data) -> cfg.tiers = value,
                        (cfg, data) -> cfg.tiers).add()
                .append(new KeyedCodec<>("DefaultTier", Codec.STRING),
                        (cfg, value, data) -> cfg.defaultTier = value,
                        (cfg, data) -> cfg.defaultTier).add()
                .build();

        private Map<String, TierConfig> tiers = new LinkedHashMap<>();
        /**
         * Must name a key in tiers for the fallback to find a reward; nothing here checks that it
         * does.
         */
        private String defaultTier = "Normal";

        {
            // Defaults only; a Tiers key in the file replaces all three, and the default "Normal"
            // must then still exist.
            tiers.put("Weak", new TierConfig(1, 3, 100));
            tiers.put("Normal", new TierConfig(3, 8, 100));
            tiers.put("Strong", new TierConfig(10, 25, 100));
        }

        public Map<String, TierConfig> getTiers() {
            return tiers;
        }

        /** Tier for mobs with no mapping. */
        public String getDefaultTier() {
            return defaultTier;
        }
    }

    /** Reward per crafting tier; items map to tiers through CraftingMappingsConfig. */
    public static class CraftingConfig extends JobConfig {

        /**
         * Adds only the Tiers map on top of the shared keys.
         */
        public static final BuilderCodec<CraftingConfig> CODEC = jobBuilder(CraftingConfig.class, CraftingConfig::new)
                .append(new KeyedCodec<>("Tiers", new MapCodec<>(TierConfig.CODEC)),
                        (cfg, value, data) -> cfg.tiers = value,
                        (cfg, data) -> cfg.tiers).add()
                .build();

        private Map<String, TierConfig> tiers = new LinkedHashMap<>();

        {
            // These names are the targets of the default crafting mappings; a mapping that names a
            // tier absent here makes CraftingRewardSystem log a warning and pay nothing.
            tiers.put("Basic", new TierConfig(1, 2, 100));
            tiers.put("Advanced", new TierConfig(3, 6, 100));
        }

        public Map<String, TierConfig> getTiers() {
            return tiers;
        }
    }
}
