// Replacement for the Ecotale economy plugin's physical coins: a coin pile dropped in the world
// as an entity holding its value.
package com.ecotale.api;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public class PhysicalCoinsProvider {

    /** A coin pile lying in the world. */
    public record CoinDrop(Vector3d position, long amount) {
    }

    public static final ComponentType<EntityStore, CoinDrop> COIN_DROP = new ComponentType<>();

    public void dropCoins(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer, Vector3d position,
                          long amount) {
        if (amount <= 0) {
            return;
        }
        commandBuffer.addEntity(COIN_DROP, new CoinDrop(position, amount));
        HytaleServer.print(String.format("[world] coins dropped: %s at %.1f %.1f %.1f",
                EcotaleAPI.format(amount), position.x, position.y, position.z));
    }
}
