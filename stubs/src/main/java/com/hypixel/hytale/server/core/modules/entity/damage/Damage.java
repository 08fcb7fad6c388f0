// Stand-in for the Hytale server's damage, with the entity that dealt it as its source.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public record Damage(Damage.Source source) {

    public interface Source {
    }

    public record EntitySource(Ref<EntityStore> ref) implements Source {
        public Ref<EntityStore> getRef() {
            return ref;
        }
    }

    public Source getSource() {
        return source;
    }
}
