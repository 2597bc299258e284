// Stand-in for Minecraft's Axis: only what Sanctuary calls.
package com.mojang.math;

@FunctionalInterface
public interface Axis {
    Axis YP = angle -> new org.joml.Quaternionf().rotationY(angle);

    org.joml.Quaternionf rotation(float radians);

    default org.joml.Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
