// Stand-in for Minecraft's TreeFeatures: only what Sanctuary calls.
package net.minecraft.data.worldgen.features;

public class TreeFeatures {
}
