// Stand-in for the Hytale protocol's notification style.
package com.hypixel.hytale.protocol.packets.interface_;

public enum NotificationStyle {
    Success
}
