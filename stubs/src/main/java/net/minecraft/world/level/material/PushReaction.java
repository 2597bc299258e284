// Stand-in for Minecraft's PushReaction: only what Sanctuary calls.
package net.minecraft.world.level.material;

public class PushReaction {
}
