// Stand-in for Minecraft's Input: only what Sanctuary calls.
package net.minecraft.world.entity.player;

public class Input {
}
