// Stand-in for Minecraft's Player: only what Sanctuary calls.
package net.minecraft.world.entity.player;

public interface Player {
}
