// Stand-in for Minecraft's EntityBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public interface EntityBlock {
}
