// Stand-in for Minecraft's BlockGetter: only what Sanctuary calls.
package net.minecraft.world.level;

public interface BlockGetter {
}
