// Stand-in for Minecraft's GameMasterBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public interface GameMasterBlock {
}
