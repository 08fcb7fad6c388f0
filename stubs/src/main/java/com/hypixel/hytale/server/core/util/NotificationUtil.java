// Stand-in for the Hytale server's notification sender: a toast on the client.
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.PacketHandler;

public final class NotificationUtil {

    private NotificationUtil() {
    }

    public static void sendNotification(PacketHandler handler, Message title, Message subtitle, String icon,
                                        ItemStack item, NotificationStyle style) {
        handler.write("toast " + style + ": " + title + " | " + subtitle);
    }
}
