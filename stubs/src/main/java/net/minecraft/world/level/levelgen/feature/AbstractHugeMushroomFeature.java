// Stand-in for Minecraft's AbstractHugeMushroomFeature: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.feature;

public class AbstractHugeMushroomFeature {
}
