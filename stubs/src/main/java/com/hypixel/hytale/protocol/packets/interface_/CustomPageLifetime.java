// Stand-in for the Hytale protocol's custom page lifetime.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomPageLifetime {
    CanDismiss
}
