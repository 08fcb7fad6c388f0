// Stand-in for the Hytale server's ECS store: entities kept in memory, events and added
// components handed to the registered systems whose query matches the entity.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;

import java.util.List;

public class Store<ECS_TYPE> {

    private final ECS_TYPE externalData;
    private final List<Object> systems;

    public Store(ECS_TYPE externalData, List<Object> systems) {
        this.externalData = externalData;
        this.systems = systems;
    }

    public ECS_TYPE getExternalData() {
        return externalData;
    }

    public Ref<ECS_TYPE> addEntity() {
        return new Ref<>(this);
    }

    public void removeEntity(Ref<ECS_TYPE> ref) {
        ref.valid = false;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return (T) ref.components.get(type);
    }

    /** Adds or replaces a component; a death component is handed to the death systems. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        ref.components.put(type, component);
        if (component instanceof DeathComponent death) {
            for (Object system : systems) {
                if (system instanceof DeathSystems.OnDeathSystem onDeath && onDeath.getQuery().test((Ref) ref)) {
                    onDeath.onComponentAdded((Ref) ref, death, (Store) this, new CommandBuffer(this));
                }
            }
        }
    }

    /** Hands an event on the entity to each event system of that type whose query matches. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void invoke(Ref<ECS_TYPE> ref, EcsEvent event) {
        for (Object system : systems) {
            if (system instanceof EntityEventSystem eventSystem && eventSystem.getEventType().isInstance(event)
                    && eventSystem.getQuery().test(ref)) {
                eventSystem.handle(0, new ArchetypeChunk<>(ref), this, new CommandBuffer<>(this), event);
            }
        }
    }
}
