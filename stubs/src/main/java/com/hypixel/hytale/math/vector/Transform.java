// Stand-in for the Hytale server's transform: an entity's position.
package com.hypixel.hytale.math.vector;

import org.joml.Vector3d;

public record Transform(Vector3d position) {

    public Vector3d getPosition() {
        return position;
    }
}
