// Stand-in for the Hytale server's entity reference: one entity of an in-memory store.
package com.hypixel.hytale.component;

import java.util.HashMap;
import java.util.Map;

public final class Ref<ECS_TYPE> {

    private final Store<ECS_TYPE> store;
    final Map<ComponentType<ECS_TYPE, ?>, Object> components = new HashMap<>();
    boolean valid = true;

    Ref(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    public boolean isValid() {
        return valid;
    }
}
