// Stand-in for Minecraft's StructureTemplateManager: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
