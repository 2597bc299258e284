// Stand-in for Minecraft's GenerationStep: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
}
