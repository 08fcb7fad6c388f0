// Stand-in for the Hytale server's component type; as a query it matches entities holding it.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

public final class ComponentType<ECS_TYPE, T> implements Query<ECS_TYPE> {

    @Override
    public boolean test(Ref<ECS_TYPE> ref) {
        return ref.isValid() && ref.getStore().getComponent(ref, this) != null;
    }
}
