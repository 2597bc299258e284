// Stand-in for Minecraft's Feature: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.feature;

public interface Feature<T> {
}
