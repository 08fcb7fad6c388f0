/*
 * Implements /jobstoggle, which flips the job selector's enabled flag in the loaded config and
 * writes it to disk, for senders holding the admin permission.
 */
package com.fenrinia.commands;

import com.fenrinia.Main;
import com.fenrinia.config.FenriNiaConfig;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Command to toggle the job selector system on/off.
 * Usage: /jobstoggle
 */
public class JobToggleCommand extends AbstractAsyncCommand {

    public JobToggleCommand() {
        super("jobstoggle", "Toggle the job selector system on/off");
        setPermissionGroups();
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(CommandContext ctx) {
        if (!ctx.sender().hasPermission("ecotale.fenrinia.admin")) {
            ctx.sendMessage(Message.raw("You don't have permission for this command.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // The flag is changed on the in-memory config object, so /jobs sees the new state on its
        // next run; save then persists it so it survives a reload.
        FenriNiaConfig.JobSelectorConfig selectorConfig = Main.CONFIG.get().getJobSelector();
        boolean newState = !selectorConfig.isEnabled();
        selectorConfig.setEnabled(newState);
        Main.CONFIG.save();

        String stateStr = newState ? "ENABLED" : "DISABLED";
        // The message reports the state after the flip, e.g. ENABLED when it was off.
        ctx.sendMessage(Message.raw("Job selector system " + stateStr + ".").color(Color.GREEN));

        return CompletableFuture.completedFuture(null);
    }
}
