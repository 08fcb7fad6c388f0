// Stand-in for the Hytale server's player entity component.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Player {

    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();

    private final PlayerRef playerRef;
    private final World world;
    private final PageManager pageManager = new PageManager();

    public Player(PlayerRef playerRef, World world) {
        this.playerRef = playerRef;
        this.world = world;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public World getWorld() {
        return world;
    }

    public PageManager getPageManager() {
        return pageManager;
    }
}
