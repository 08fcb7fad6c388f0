// Stand-in for the Hytale server's page manager: the custom page a player has open.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class PageManager {

    private InteractiveCustomUIPage<?> page;

    public void openCustomPage(Ref<EntityStore> ref, Store<EntityStore> store, InteractiveCustomUIPage<?> page) {
        this.page = page;
        page.open(ref, store);
    }

    /** The open page, or null when none is open. */
    public InteractiveCustomUIPage<?> getCustomPage() {
        return page != null && page.isOpen() ? page : null;
    }
}
