// Stand-in for Minecraft's OreFeature: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.feature;

public class OreFeature {
}
