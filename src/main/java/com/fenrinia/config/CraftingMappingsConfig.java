/*
 * Default crafted-item-to-tier mappings, stored under the same Mappings key and codec helper as
 * the mob mappings.
 */
package com.fenrinia.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.LinkedHashMap;

/**
 * Crafted item id -> reward tier name.
 */
public class CraftingMappingsConfig extends TierMappingsConfig {

    public static final BuilderCodec<CraftingMappingsConfig> CODEC = codec(CraftingMappingsConfig.class, CraftingMappingsConfig::new);

    public CraftingMappingsConfig() {
        // The protected parent constructor takes this fresh mutable map, so the mob defaults added
        // by the parent's no-argument constructor never appear here.
        super(new LinkedHashMap<>());
        mappings.put("Bench_WorkBench", "Basic");
        mappings.put("Tool_Pickaxe_Iron", "Advanced");
    }
}
