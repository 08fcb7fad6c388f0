// Stand-in for the Hytale server's interactive custom page. The client side is played by
// ClientPage: it loads the page's documents, applies each set and binding, and sends the data
// bound to an element back when the element is clicked.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.ClientPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class InteractiveCustomUIPage<T> {

    private final PlayerRef owner;
    private final BuilderCodec<T> eventDataCodec;
    private ClientPage client;
    private Ref<EntityStore> ref;
    private Store<EntityStore> store;

    protected InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> eventDataCodec) {
        this.owner = playerRef;
        this.eventDataCodec = eventDataCodec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder,
                               Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {
    }

    protected void sendUpdate(UICommandBuilder commandBuilder, UIEventBuilder eventBuilder, boolean clear) {
        client.apply(commandBuilder, eventBuilder);
    }

    protected void close() {
        client = null;
        owner.getPacketHandler().write("page closed");
    }

    void open(Ref<EntityStore> ref, Store<EntityStore> store) {
        this.ref = ref;
        this.store = store;
        this.client = new ClientPage(owner.getPacketHandler());
        owner.getPacketHandler().write("page opened: " + getClass().getSimpleName());
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        build(ref, commandBuilder, eventBuilder, store);
        client.apply(commandBuilder, eventBuilder);
    }

    boolean isOpen() {
        return client != null;
    }

    /** The player clicks an element: the data bound to it comes back to the page. */
    public void click(String selector) {
        handleDataEvent(ref, store, eventDataCodec.decode(client.bindingAt(selector).toJson()));
    }
}
