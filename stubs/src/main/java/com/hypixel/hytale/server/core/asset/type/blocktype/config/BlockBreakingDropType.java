// Stand-in for the Hytale server's breaking drop: the gather type a tool needs for the block.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public record BlockBreakingDropType(String gatherType) {

    public String getGatherType() {
        return gatherType;
    }
}
