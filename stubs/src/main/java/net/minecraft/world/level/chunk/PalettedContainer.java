// Stand-in for Minecraft's PalettedContainer: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class PalettedContainer<T> {
}
