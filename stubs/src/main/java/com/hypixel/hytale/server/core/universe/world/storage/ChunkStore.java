// Stand-in for the Hytale server's chunk store: chunks and 32-block sections as entities, made
// empty the first time a block in them is reached.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChunkStore {

    private final Store<ChunkStore> store = new Store<>(this, List.of());
    private final Map<Long, Ref<ChunkStore>> chunks = new HashMap<>();
    private final Map<String, Ref<ChunkStore>> sections = new HashMap<>();

    public Store<ChunkStore> getStore() {
        return store;
    }

    public synchronized Ref<ChunkStore> getChunkReference(long chunkIndex) {
        return chunks.get(chunkIndex);
    }

    public synchronized Ref<ChunkStore> getChunkSectionReferenceAtBlock(int x, int y, int z) {
        chunks.computeIfAbsent(ChunkUtil.indexChunkFromBlock(x, z), index -> store.addEntity());
        return sections.computeIfAbsent((x >> 5) + "," + (y >> 5) + "," + (z >> 5), key -> {
            Ref<ChunkStore> ref = store.addEntity();
            store.putComponent(ref, BlockSection.getComponentType(), new BlockSection());
            return ref;
        });
    }
}
