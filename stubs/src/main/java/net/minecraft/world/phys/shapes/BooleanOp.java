// Stand-in for Minecraft's BooleanOp: only what Sanctuary calls.
package net.minecraft.world.phys.shapes;

public class BooleanOp {
}
