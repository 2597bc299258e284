// Stand-in for Minecraft's WallSide: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public enum WallSide {
    NONE, LOW, TALL
}
