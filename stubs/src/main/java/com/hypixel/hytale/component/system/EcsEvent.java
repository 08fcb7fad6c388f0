// Stand-in for the Hytale server's cancellable ECS event. Nothing in the stand-in cancels one.
package com.hypixel.hytale.component.system;

public abstract class EcsEvent {

    public boolean isCancelled() {
        return false;
    }
}
