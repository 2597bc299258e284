// Stand-in for Minecraft's DimensionType: only what Sanctuary calls.
package net.minecraft.world.level.dimension;

public class DimensionType {
}
