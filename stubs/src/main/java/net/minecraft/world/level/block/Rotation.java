// Stand-in for Minecraft's Rotation: only what Sanctuary calls.
package net.minecraft.world.level.block;

public enum Rotation {
    NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90;

    public static final com.mojang.serialization.Codec<Rotation> LEGACY_CODEC = com.mojang.serialization.Codec.of("rotation");

    /** Turns a horizontal direction by this many quarter turns clockwise; up and down stay. */
    public net.minecraft.core.Direction rotate(net.minecraft.core.Direction direction) {
        if (direction.getAxis() == net.minecraft.core.Direction.Axis.Y) return direction;
        for (int i = 0; i < ordinal(); i++) direction = direction.getClockWise();
        return direction;
    }
}
