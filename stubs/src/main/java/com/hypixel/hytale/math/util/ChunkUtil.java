// Stand-in for the Hytale server's chunk maths: chunks are 32 blocks wide.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {

    private ChunkUtil() {
    }

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return ((long) (blockX >> 5) << 32) | ((blockZ >> 5) & 0xFFFFFFFFL);
    }
}
