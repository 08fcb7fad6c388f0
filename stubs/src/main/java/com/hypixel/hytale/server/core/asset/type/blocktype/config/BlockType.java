// Stand-in for the Hytale server's block type asset.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

public record BlockType(String id, String group, BlockGathering gathering) {

    private static final AssetMap<BlockType> ASSETS = new AssetMap<>();

    public static AssetMap<BlockType> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public String getGroup() {
        return group;
    }

    public BlockGathering getGathering() {
        return gathering;
    }
}
