// Stand-in for Minecraft's StructureStart: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public class StructureStart {
}
