package com.fenrinia.util;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockBreakingDropType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockGathering;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemTool;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemToolSpec;

import javax.annotation.Nullable;

/**
 * Matches a held tool against the gather type a block needs to be broken.
 */
public final class BlockToolSpecs {

    private BlockToolSpecs() {}

    /**
     * Returns the tool's spec for the block's breaking gather type, or {@code null} when the block
     * has no breaking gather type or the tool has no spec for it.
     */
    @Nullable
    public static ItemToolSpec forBlock(Item item, BlockType blockType, ItemTool tool) {
        BlockGathering gathering = blockType.getGathering();
        BlockBreakingDropType breaking = gathering != null ? gathering.getBreaking() : null;
        String gatherType = breaking != null ? breaking.getGatherType() : null;
        if (gatherType == null || tool.getSpecs() == null) {
            return null;
        }
        for (ItemToolSpec spec : tool.getSpecs()) {
            if (gatherType.equals(spec.getGatherType())) {
                return spec;
            }
        }
        return null;
    }
}
