// Stand-in for the Hytale server's entity store of a world.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;

public class EntityStore {

    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world, List<Object> systems) {
        this.world = world;
        this.store = new Store<>(this, systems);
    }

    public World getWorld() {
        return world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }
}
