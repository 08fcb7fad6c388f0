package com.fenrinia.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nullable;

/**
 * Shared block read/write operations.
 */
public final class JobsBlockOps {

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private JobsBlockOps() {}

    /**
     * Reads the {@link BlockType} at the given position, or {@code null} if the
     * block cannot be resolved.
     */
    @Nullable
    public static BlockType getBlockType(World world, int x, int y, int z) {
        BlockSection section = blockSectionAt(world, x, y, z);
        // A null world, a null chunk store or a missing or invalid section reference all end here
        // as null.
        if (section == null) {
            return null;
        }
        int blockId = section.get(x, y, z);
        // IDs of zero or below read as null and are never looked up in the asset map.
        return blockId <= 0 ? null : BlockType.getAssetMap().getAsset(blockId);
    }

    /**
     * Sets a block by its numeric ID. Returns {@code true} if the assignment
     * was made, or {@code false} when the block type cannot be resolved or the
     * target chunk section has no valid reference.
     */
    public static boolean setBlock(@Nullable World world, int x, int y, int z, int blockId) {
        // Negative IDs are rejected without a lookup. An ID with no registered asset also returns
        // false.
        BlockType blockType = blockId >= 0 ? BlockType.getAssetMap().getAsset(blockId) : null;
        if (blockType == null) {
            return false;
        }

        // A null world returns null here and so false, which keeps world.getChunkStore() below
        // from being called on null.
        Ref<ChunkStore> sectionRef = sectionRefAt(world, x, y, z);
        if (sectionRef == null || !sectionRef.isValid()) {
            return false;
        }

        return BlockOperations.setBlock(
            world.getChunkStore(), sectionRef,
            x, y, z, blockId, blockType,
            0, 0, 0
        );
    }

    /**
     * Sets a block by its asset name string. Returns {@code true} if the
     * assignment was made, or {@code false} when the block type cannot be
     * resolved or the target chunk section has no valid reference.
     */
    public static boolean setBlock(@Nullable World world, int x, int y, int z, @Nullable String assetName) {
        BlockType blockType = assetName == null ? null : BlockType.getAssetMap().getAsset(assetName);
        if (blockType == null) {
            return false;
        }

        Ref<ChunkStore> sectionRef = sectionRefAt(world, x, y, z);
        if (sectionRef == null || !sectionRef.isValid()) {
            return false;
        }

        return BlockOperations.setBlock(
            world.getChunkStore(), sectionRef,
            x, y, z,
            BlockType.getAssetMap().getIndex(blockType.getId()),
            blockType,
            0, 0, 0
        );
    }

    // ── Private Helpers ────────────────────────────────────────────────────

    @Nullable
    private static BlockSection blockSectionAt(World world, int x, int y, int z) {
        Ref<ChunkStore> sectionRef = sectionRefAt(world, x, y, z);
        if (sectionRef == null || !sectionRef.isValid()) {
            return null;
        }
        return sectionRef.getStore().getComponent(sectionRef, BlockSection.getComponentType());
    }

    @Nullable
    private static Ref<ChunkStore> sectionRefAt(World world, int x, int y, int z) {
        if (world == null) {
            return null;
        }
        ChunkStore chunkStore = world.getChunkStore();
        if (chunkStore == null) {
            return null;
        }
        return chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
    }
}
