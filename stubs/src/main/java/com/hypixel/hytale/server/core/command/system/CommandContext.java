// Stand-in for the Hytale server's command context: who ran the command and what was typed.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

public record CommandContext(CommandSender sender, String input) {

    public void sendMessage(Message message) {
        sender.sendMessage(message);
    }
}
