// Stand-in for Minecraft's WorldPreset: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}
