// Stand-in for the Hytale server's archetype chunk: here a chunk of the one entity an event is on.
package com.hypixel.hytale.component;

public class ArchetypeChunk<ECS_TYPE> {

    private final Ref<ECS_TYPE> ref;

    ArchetypeChunk(Ref<ECS_TYPE> ref) {
        this.ref = ref;
    }

    public <T> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        return ref.getStore().getComponent(getReferenceTo(index), type);
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException(index);
        }
        return ref;
    }
}
