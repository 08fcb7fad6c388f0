// Stand-in for the Hytale server's crafting events, raised on the crafting entity.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;

public abstract class CraftRecipeEvent extends EcsEvent {

    private final ItemStack craftedItem;

    protected CraftRecipeEvent(ItemStack craftedItem) {
        this.craftedItem = craftedItem;
    }

    /** The crafted item and its quantity. */
    public ItemStack getCraftedItem() {
        return craftedItem;
    }

    /** Raised once the recipe has been crafted. */
    public static class Post extends CraftRecipeEvent {
        public Post(ItemStack craftedItem) {
            super(craftedItem);
        }
    }
}
