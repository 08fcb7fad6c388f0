// Stand-in for the Hytale server's item asset; a tool item has its tool specs.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

public record Item(String id, ItemTool tool) {

    private static final AssetMap<Item> ASSETS = new AssetMap<>();

    public static AssetMap<Item> getAssetMap() {
        return ASSETS;
    }

    public ItemTool getTool() {
        return tool;
    }
}
