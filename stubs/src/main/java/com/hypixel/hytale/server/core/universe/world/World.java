// Stand-in for the Hytale server's world: its entity store and its blocks. Tasks handed to the
// world run at once on the calling thread.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

public class World {

    private final EntityStore entityStore;
    private final ChunkStore chunkStore = new ChunkStore();

    public World(List<Object> entitySystems) {
        this.entityStore = new EntityStore(this, entitySystems);
    }

    public void execute(Runnable task) {
        task.run();
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }
}
