// Stand-in for the Hytale server's death systems: told when a matching entity gets its death component.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DeathSystems {

    private DeathSystems() {
    }

    public abstract static class OnDeathSystem {

        public abstract Query<EntityStore> getQuery();

        public abstract void onComponentAdded(Ref<EntityStore> ref, DeathComponent component,
                                              Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer);
    }
}
