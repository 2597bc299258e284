// Stand-in for Minecraft's DoubleBlockHalf: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public enum DoubleBlockHalf {
    UPPER, LOWER
}
