// Stand-in for the Hytale server's block gathering: what breaking and harvesting a block gives.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public record BlockGathering(BlockBreakingDropType breaking, HarvestingDropType harvest) {

    public BlockBreakingDropType getBreaking() {
        return breaking;
    }

    public HarvestingDropType getHarvest() {
        return harvest;
    }
}
