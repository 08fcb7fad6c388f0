// Replacement for the Ecotale economy plugin's balance HUD: shows a player's new balance.
package com.ecotale.systems;

import com.ecotale.api.EcotaleAPI;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.UUID;

public final class BalanceHudSystem {

    private BalanceHudSystem() {
    }

    public static void updatePlayerHud(UUID playerUuid, long newBalance) {
        PlayerRef player = Universe.get().getPlayer(playerUuid);
        if (player != null) {
            player.getPacketHandler().write("HUD balance: " + EcotaleAPI.format(newBalance));
        }
    }
}
