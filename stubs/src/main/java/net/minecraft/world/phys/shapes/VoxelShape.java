// Stand-in for Minecraft's VoxelShape: only what Sanctuary calls.
package net.minecraft.world.phys.shapes;

public class VoxelShape {
}
