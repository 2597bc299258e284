// Stand-in for Minecraft's CropBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class CropBlock {
}
