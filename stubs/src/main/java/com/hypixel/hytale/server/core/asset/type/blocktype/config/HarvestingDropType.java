// Stand-in for the Hytale server's harvesting drop of a block that can be harvested (a crop).
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

public record HarvestingDropType(String itemId) {
}
