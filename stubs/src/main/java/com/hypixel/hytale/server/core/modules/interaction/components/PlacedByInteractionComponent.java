// Stand-in for the Hytale server's marker of blocks a player placed; kept on the chunk.
package com.hypixel.hytale.server.core.modules.interaction.components;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.UUID;

public record PlacedByInteractionComponent(UUID placedBy) {

    private static final ComponentType<ChunkStore, PlacedByInteractionComponent> TYPE = new ComponentType<>();

    public static ComponentType<ChunkStore, PlacedByInteractionComponent> getComponentType() {
        return TYPE;
    }
}
