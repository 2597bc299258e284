// Stand-in for Minecraft's StructureTemplate: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
