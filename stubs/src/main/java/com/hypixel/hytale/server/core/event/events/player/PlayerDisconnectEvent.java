// Stand-in for the Hytale server's player disconnect event.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

public record PlayerDisconnectEvent(PlayerRef playerRef) {

    public PlayerRef getPlayerRef() {
        return playerRef;
    }
}
