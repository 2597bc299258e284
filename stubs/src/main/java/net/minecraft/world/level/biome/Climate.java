// Stand-in for Minecraft's Climate: only what Sanctuary calls.
package net.minecraft.world.level.biome;

public class Climate {
}
