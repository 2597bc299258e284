// Stand-in for Minecraft's PlacedFeature: an entry of Registries.PLACED_FEATURE.
package net.minecraft.world.level.levelgen.placement;

public class PlacedFeature {
}
