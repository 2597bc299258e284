// Stand-in for Minecraft's TemplateStructurePiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public class TemplateStructurePiece {
}
