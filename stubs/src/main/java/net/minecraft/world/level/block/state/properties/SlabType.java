// Stand-in for Minecraft's SlabType: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
