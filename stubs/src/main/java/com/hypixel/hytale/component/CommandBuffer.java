// Stand-in for the Hytale server's command buffer: changes a system makes to its store, applied at once.
package com.hypixel.hytale.component;

public class CommandBuffer<ECS_TYPE> {

    private final Store<ECS_TYPE> store;

    public CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public <T> Ref<ECS_TYPE> addEntity(ComponentType<ECS_TYPE, T> type, T component) {
        Ref<ECS_TYPE> ref = store.addEntity();
        store.putComponent(ref, type, component);
        return ref;
    }
}
