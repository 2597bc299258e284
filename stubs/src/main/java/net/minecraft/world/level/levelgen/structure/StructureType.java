// Stand-in for Minecraft's StructureType: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureType<T> {
}
