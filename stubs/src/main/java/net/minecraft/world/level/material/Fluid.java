// Stand-in for Minecraft's Fluid: only what Sanctuary calls.
package net.minecraft.world.level.material;

public class Fluid {
}
