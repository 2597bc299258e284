// Stand-in for Minecraft's SlimeBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SlimeBlock {
}
