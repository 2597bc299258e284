// Stand-in for Minecraft's NoiseColumn: only what Sanctuary calls.
package net.minecraft.world.level;

public class NoiseColumn {
}
