// Stand-in for Minecraft's FarmlandBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class FarmlandBlock {
}
