// Stand-in for Minecraft's LightningRodBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class LightningRodBlock {
}
