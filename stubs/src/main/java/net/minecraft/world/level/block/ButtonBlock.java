// Stand-in for Minecraft's ButtonBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class ButtonBlock {
}
