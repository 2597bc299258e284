// Stand-in for Minecraft's FluidState: only what Sanctuary calls.
package net.minecraft.world.level.material;

public class FluidState {
}
