// Stand-in for Minecraft's SpeleothemBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SpeleothemBlock {
}
