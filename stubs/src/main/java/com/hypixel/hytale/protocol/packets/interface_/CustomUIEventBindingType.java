// Stand-in for the Hytale protocol's UI event binding type.
package com.hypixel.hytale.protocol.packets.interface_;

public enum CustomUIEventBindingType {
    Activating
}
