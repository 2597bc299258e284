// Stand-in for Minecraft's DropExperienceBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class DropExperienceBlock {
}
