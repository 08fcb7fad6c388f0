// Stand-in for the Hytale server's ECS query: which entities a system sees.
package com.hypixel.hytale.component.query;

import com.hypixel.hytale.component.Ref;

public interface Query<ECS_TYPE> {

    boolean test(Ref<ECS_TYPE> ref);
}
