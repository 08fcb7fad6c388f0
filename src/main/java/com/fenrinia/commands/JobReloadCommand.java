/*
 * Implements /jobsreload, which rereads the main config and both mapping files and re-initialises
 * the mob and crafting reward systems from the new data. Only senders with the admin permission
 * proceed, and the work runs synchronously, so the returned future is always already completed.
 */
package com.fenrinia.commands;

import com.fenrinia.Main;
import com.fenrinia.config.CraftingMappingsConfig;
import com.fenrinia.config.FenriNiaConfig;
import com.fenrinia.config.TierMappingsConfig;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Command to reload FenriNia configuration.
 * Usage: /jobsreload
 */
public class JobReloadCommand extends AbstractAsyncCommand {

    public JobReloadCommand() {
        super("jobsreload", "Reload FenriNia configuration");
        setPermissionGroups();
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(CommandContext ctx) {
        if (!ctx.sender().hasPermission("ecotale.fenrinia.admin")) {
            ctx.sendMessage(Message.raw("You don't have permission for this command.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // Any exception from flushing, loading or re-initialising is reported to the sender
        // instead of propagating, and loads that finished before the failure stay applied.
        try {
            Main plugin = Main.getInstance();
            // The flush runs before any file is reread, so it acts on the state as loaded before
            // this reload.
            if (plugin != null && plugin.getMobRewardSystem() != null) {
                plugin.getMobRewardSystem().flushPendingMappingsNow();
            }

            Main.CONFIG.load();
            Main.TIER_MAPPINGS.load();
            Main.CRAFTING_MAPPINGS.load();

            // Only these two systems receive the new settings here, while the other reward systems
            // keep what they were initialised with.
            if (plugin != null) {
                if (plugin.getMobRewardSystem() != null) {
                    plugin.getMobRewardSystem().init(Main.CONFIG.get().getMobKills(), Main.TIER_MAPPINGS.get());
                }
                if (plugin.getCraftingRewardSystem() != null) {
                    plugin.getCraftingRewardSystem().init(Main.CONFIG.get().getCrafting(), Main.CRAFTING_MAPPINGS.get());
                }
            }

            ctx.sendMessage(Message.raw("FenriNia config reloaded.").color(Color.GREEN));
        } catch (Exception e) {
            ctx.sendMessage(Message.raw("Failed to reload config: " + e.getMessage()).color(Color.RED));
        }

        return CompletableFuture.completedFuture(null);
    }
}
