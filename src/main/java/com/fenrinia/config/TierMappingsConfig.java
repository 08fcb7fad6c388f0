package com.fenrinia.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Mob role -> reward tier name. Subclasses reuse the codec and pass their own defaults.
 */
public class TierMappingsConfig {

    public static final BuilderCodec<TierMappingsConfig> CODEC = codec(TierMappingsConfig.class, TierMappingsConfig::new);

    protected Map<String, String> mappings;

    public TierMappingsConfig() {
        this(new LinkedHashMap<>());
        mappings.put("Skeleton", "Normal");
        mappings.put("Chicken", "Weak");
    }

    /** Uses the given map as the live mappings, so it should be mutable. */
    protected TierMappingsConfig(Map<String, String> defaults) {
        this.mappings = defaults;
    }

    /** Codec for the Mappings key, shared with subclasses. */
    protected static <T extends TierMappingsConfig> BuilderCodec<T> codec(Class<T> type, Supplier<T> constructor) {
        return BuilderCodec.builder(type, constructor)
                .append(new KeyedCodec<>("Mappings", new MapCodec<>(Codec.STRING)),
                        (cfg, value, data) -> cfg.mappings = value,
                        (cfg, data) -> cfg.mappings).add()
                .build();
    }

    /** The live map; callers may add entries and then save the config. */
    public Map<String, String> getMappings() {
        return mappings;
    }
}
