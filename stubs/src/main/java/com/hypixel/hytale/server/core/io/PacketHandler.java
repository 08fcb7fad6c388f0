// Stand-in for the Hytale server's connection to one client: what it sends is printed on the
// server console, behind the player's name.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.server.core.HytaleServer;

public class PacketHandler {

    private final String playerName;

    public PacketHandler(String playerName) {
        this.playerName = playerName;
    }

    public void write(String shown) {
        HytaleServer.print("[" + playerName + "] " + shown);
    }
}
