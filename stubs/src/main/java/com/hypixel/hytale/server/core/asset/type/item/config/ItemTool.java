// Stand-in for the Hytale server's tool data: one spec per gather type the tool breaks.
package com.hypixel.hytale.server.core.asset.type.item.config;

public record ItemTool(ItemToolSpec[] specs) {

    public ItemToolSpec[] getSpecs() {
        return specs;
    }
}
