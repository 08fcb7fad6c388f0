// Stand-in for the Hytale server's asynchronous command.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

public abstract class AbstractAsyncCommand {

    private final String name;

    protected AbstractAsyncCommand(String name, String description) {
        this.name = name;
    }

    /** The stand-in keeps no permission groups: each command checks its permission in its body. */
    protected void setPermissionGroups(String... groups) {
    }

    protected abstract CompletableFuture<Void> executeAsync(CommandContext context);

    public String getName() {
        return name;
    }

    /** Runs the command as the server's command manager does. */
    public CompletableFuture<Void> execute(CommandContext context) {
        return executeAsync(context);
    }
}
