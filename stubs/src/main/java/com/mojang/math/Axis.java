// Stand-in for Minecraft's Axis: only what Sanctuary calls.
package com.mojang.math;

@FunctionalInterface
public interface Axis {
    Axis XP = angle -> new org.joml.Quaternionf().rotationX(angle);
    Axis XN = angle -> new org.joml.Quaternionf().rotationX(-angle);
    Axis YP = angle -> new org.joml.Quaternionf().rotationY(angle);
    Axis YN = angle -> new org.joml.Quaternionf().rotationY(-angle);
    Axis ZP = angle -> new org.joml.Quaternionf().rotationZ(angle);
    Axis ZN = angle -> new org.joml.Quaternionf().rotationZ(-angle);

    org.joml.Quaternionf rotation(float radians);

    default org.joml.Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
