package com.fenrinia.selector;

/**
 * Enumeration of configurable jobs available in the Job Selector GUI.
 * Each job maps to a config key.
 */
public enum JobType {

    /**
     * The config key is carried in row Toggle events and compared with the configured default
     * jobs; the item id is the icon used when no display config overrides it.
     */
    MINING("mining", "Tool_Pickaxe_Adamantite", "job.mining"),
    WOODCUTTING("woodcutting", "Weapon_Axe_Crude", "job.woodcutting"),
    FARMING("farming", "Plant_Crop_Wheat_Item", "job.farming"),
    MOB_KILLS("mob_kills", "Weapon_Sword_Cobalt", "job.mob_kills"),
    CRAFTING("crafting", "Bench_WorkBench", "job.crafting");

    private final String configKey;
    private final String defaultIconItemId;
    private final String i18nKey;

    JobType(String configKey, String defaultIconItemId, String i18nKey) {
        this.configKey = configKey;
        this.defaultIconItemId = defaultIconItemId;
        this.i18nKey = i18nKey;
    }

    /** Key used in config (e.g. "mining", "mob_kills"). */
    public String configKey() {
        return configKey;
    }

    /** Default icon if not overridden in config. */
    public String defaultIconItemId() {
        return defaultIconItemId;
    }

    /** Translation key for the display name (e.g. "job.mining"). */
    public String i18nKey() {
        return i18nKey;
    }

    /** Fallback English name from the config key (used if translation key missing). */
    public String defaultDisplayName() {
        // Underscores become spaces, the first letter and every letter after a space are
        // upper-cased, and the rest are left unchanged, so "mob_kills" gives "Mob Kills". The
        // combiner is used only by parallel streams, and this stream is sequential.
        return configKey.replace('_', ' ')
                .chars()
                .collect(
                        StringBuilder::new,
                        (sb, c) -> {
                            if (sb.isEmpty() || sb.charAt(sb.length() - 1) == ' ') {
                                sb.append(Character.toUpperCase((char) c));
                            } else {
                                sb.append((char) c);
                            }
                        },
                        StringBuilder::append
                )
                .toString();
    }

    /**
     * Resolve a JobType from its config key string.
     * Returns null if the key doesn't match any known job type.
     */
    public static JobType fromConfigKey(String key) {
        // Returns null for null or unknown keys. Matching ignores case, so "MINING" resolves to
        // MINING.
        if (key == null) {
            return null;
        }
        for (JobType jt : values()) {
            if (jt.configKey.equalsIgnoreCase(key)) {
                return jt;
            }
        }
        return null;
    }
}
