// Stand-in for Minecraft's InfestedBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class InfestedBlock {
}
