// Stand-in for Minecraft's WorldGenSettings: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public record WorldGenSettings(WorldOptions options) {
}
