// Stand-in for the Hytale server's item stack; it is valid when its item asset is registered.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

public record ItemStack(String itemId, int quantity) {

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public Item getItem() {
        return Item.getAssetMap().getAsset(itemId);
    }

    public boolean isValid() {
        return getItem() != null;
    }

    public boolean isEmpty() {
        return quantity <= 0;
    }
}
