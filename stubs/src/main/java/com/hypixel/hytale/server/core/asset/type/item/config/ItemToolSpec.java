// Stand-in for the Hytale server's tool spec: a gather type, the tool's quality for it, and
// whether the tool is the wrong one for it.
package com.hypixel.hytale.server.core.asset.type.item.config;

public record ItemToolSpec(String gatherType, int quality, boolean incorrect) {

    public String getGatherType() {
        return gatherType;
    }

    public int getQuality() {
        return quality;
    }

    public boolean isIncorrect() {
        return incorrect;
    }
}
