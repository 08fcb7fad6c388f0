// Stand-in for the Hytale server's universe: its one world and the players online.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Universe {

    private static volatile Universe instance;

    private final World world;
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public Universe(List<Object> entitySystems) {
        this.world = new World(entitySystems);
        instance = this;
    }

    public static Universe get() {
        return instance;
    }

    public World getDefaultWorld() {
        return world;
    }

    public PlayerRef getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public Map<UUID, PlayerRef> getPlayers() {
        return players;
    }
}
