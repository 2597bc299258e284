// Stand-in for Minecraft's BlendedNoise: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.synth;

public class BlendedNoise {
}
