// Stand-in for Minecraft's SignText: only what Sanctuary calls.
package net.minecraft.world.level.block.entity;

public class SignText {
}
