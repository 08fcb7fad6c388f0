// Stand-in for the Hytale server's NPC component, naming the NPC's role.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public record NPCEntity(String roleName) {

    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>();

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    public String getRoleName() {
        return roleName;
    }
}
