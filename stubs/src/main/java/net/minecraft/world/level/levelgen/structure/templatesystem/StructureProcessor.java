// Stand-in for Minecraft's StructureProcessor: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public abstract class StructureProcessor {
}
