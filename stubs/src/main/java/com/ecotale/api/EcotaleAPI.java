// Replacement for the Ecotale economy plugin's API: balances kept in memory, money format,
// physical coins switch and language settings.
package com.ecotale.api;

import com.ecotale.systems.BalanceHudSystem;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

public final class EcotaleAPI {

    private static final Map<UUID, Double> BALANCES = new ConcurrentHashMap<>();
    private static final PhysicalCoinsProvider PHYSICAL_COINS = new PhysicalCoinsProvider();
    private static volatile boolean physicalCoins;

    private EcotaleAPI() {
    }

    /** Adds to the balance, then shows the new balance on the player's HUD. */
    public static CompletableFuture<Boolean> depositAsync(UUID playerUuid, double amount, String reason) {
        if (amount <= 0) {
            return CompletableFuture.completedFuture(false);
        }
        double balance = BALANCES.merge(playerUuid, amount, Double::sum);
        BalanceHudSystem.updatePlayerHud(playerUuid, (long) balance);
        return CompletableFuture.completedFuture(true);
    }

    public static double getBalance(UUID playerUuid) {
        return BALANCES.getOrDefault(playerUuid, 0.0);
    }

    public static String format(double amount) {
        return String.format("$%,.2f", amount);
    }

    public static boolean isPhysicalCoinsAvailable() {
        return physicalCoins;
    }

    public static void setPhysicalCoinsAvailable(boolean available) {
        physicalCoins = available;
    }

    public static PhysicalCoinsProvider getPhysicalCoins() {
        return physicalCoins ? PHYSICAL_COINS : null;
    }

    public static boolean isUsePlayerLanguage() {
        return true;
    }

    public static String getLanguage() {
        return "en-US";
    }

    /** Empties every balance and turns physical coins off, as on a fresh start. */
    public static void reset() {
        BALANCES.clear();
        physicalCoins = false;
    }
}
