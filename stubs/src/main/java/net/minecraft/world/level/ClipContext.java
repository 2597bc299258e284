// Stand-in for Minecraft's ClipContext: only what Sanctuary calls.
package net.minecraft.world.level;

public class ClipContext {
}
