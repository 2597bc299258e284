// Stand-in for Minecraft's GeodeFeature: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.feature;

public class GeodeFeature {
}
