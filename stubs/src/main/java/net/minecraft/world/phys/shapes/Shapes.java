// Stand-in for Minecraft's Shapes: only what Sanctuary calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
