// Stand-in for Minecraft's Fluids: only what Sanctuary calls.
package net.minecraft.world.level.material;

public class Fluids {
}
