// Stand-in for Minecraft's PhantomSpawner: only what Sanctuary calls.
package net.minecraft.world.level.levelgen;

public class PhantomSpawner {
}
