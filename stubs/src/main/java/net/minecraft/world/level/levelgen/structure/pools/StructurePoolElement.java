// Stand-in for Minecraft's StructurePoolElement: only what Sanctuary calls (its text form).
package net.minecraft.world.level.levelgen.structure.pools;

public abstract class StructurePoolElement {
}
