/*
 * Implements /jobs, which opens the job selector page for the player who ran it. Checks run in
 * order: the sender must be a player, hold the jobs permission, the selector must be enabled in
 * CONFIG, and the player's entity reference and world must be resolvable. The page is then built
 * and opened inside a task handed to the world's execute, and the returned future completes only
 * when that task has run.
 */
package com.fenrinia.commands;

import com.fenrinia.Main;
import com.fenrinia.config.FenriNiaConfig;
import com.fenrinia.selector.JobSelectorGui;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Command to open the job selector
 * Usage: /jobs
 */
public class JobSelectorCommand extends AbstractAsyncCommand {

    public JobSelectorCommand() {
        super("jobs", "Open the job selector");
        setPermissionGroups();
    }

    @NonNullDecl
    @Override
    protected CompletableFuture<Void> executeAsync(CommandContext context) {
        // Non-player senders such as the console are dropped without any message.
        if (!(context.sender() instanceof PlayerRef playerRef)) {
            return CompletableFuture.completedFuture(null);
        }

        if (!playerRef.hasPermission("ecotale.fenrinia.command.jobs")) {
            playerRef.sendMessage(Message.raw("You don't have permission to use this command.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // Check if job selector is enabled
        FenriNiaConfig.JobSelectorConfig selectorConfig = Main.CONFIG.get().getJobSelector();
        if (!selectorConfig.isEnabled()) {
            playerRef.sendMessage(Message.raw("The job selector is not enabled on this server.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // Get player reference
        Ref<EntityStore> ref = playerRef.getReference();
        // Without a valid reference there is no store to read the Player component from, so the
        // command ends silently.
        if (ref == null || !ref.isValid()) {
            return CompletableFuture.completedFuture(null);
        }

        Store<EntityStore> store = ref.getStore();
        EntityStore entityStore = store.getExternalData();
        World world = entityStore.getWorld();
        if (world == null) {
            return CompletableFuture.completedFuture(null);
        }

        CompletableFuture<Void> future = new CompletableFuture<>();

        // Component reads and opening the page happen inside the world's task rather than on the
        // command's thread, and the future is completed from inside it so the command does not
        // finish before the task runs.
        world.execute(() -> {
            Player player = store.getComponent(ref, Player.getComponentType());
            // The entity may lack a Player component by the time the task runs; the future is
            // still completed so it does not stay pending.
            if (player == null) {
                future.complete(null);
                return;
            }

            JobSelectorGui gui = new JobSelectorGui(
                    playerRef,
                    player,
                    Main.getInstance().getJobSelectorManager()
            );

            player.getPageManager().openCustomPage(ref, store, gui);
            future.complete(null);
        });

        return future;
    }
}
