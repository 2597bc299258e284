// Stand-in for Minecraft's SignBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SignBlock {
}
