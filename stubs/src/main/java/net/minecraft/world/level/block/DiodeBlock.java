// Stand-in for Minecraft's DiodeBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class DiodeBlock {
}
