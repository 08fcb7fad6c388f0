// Stand-in for the Hytale server's block section: the block ids of a 32x32x32 cube.
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

public class BlockSection {

    private static final ComponentType<ChunkStore, BlockSection> TYPE = new ComponentType<>();

    private final int[] blocks = new int[32 * 32 * 32];

    public static ComponentType<ChunkStore, BlockSection> getComponentType() {
        return TYPE;
    }

    public synchronized int get(int x, int y, int z) {
        return blocks[index(x, y, z)];
    }

    public synchronized void set(int x, int y, int z, int blockId) {
        blocks[index(x, y, z)] = blockId;
    }

    private static int index(int x, int y, int z) {
        return ((y & 31) << 10) | ((z & 31) << 5) | (x & 31);
    }
}
