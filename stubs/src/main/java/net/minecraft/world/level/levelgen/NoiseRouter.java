// Stand-in for Minecraft's NoiseRouter: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public class NoiseRouter {
}
