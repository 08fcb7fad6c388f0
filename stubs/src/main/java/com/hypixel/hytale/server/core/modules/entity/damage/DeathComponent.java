// Stand-in for the Hytale server's death component, added to an entity when it dies.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public record DeathComponent(Damage deathInfo) {

    private static final ComponentType<EntityStore, DeathComponent> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return TYPE;
    }

    public Damage getDeathInfo() {
        return deathInfo;
    }
}
