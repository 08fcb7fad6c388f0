// Stand-in for the Hytale server's item pickup event, raised on the entity picking up.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;

public class InteractivelyPickupItemEvent extends EcsEvent {

    private final ItemStack itemStack;

    public InteractivelyPickupItemEvent(ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }
}
