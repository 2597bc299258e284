// Stand-in for Minecraft's StructurePieceSerializationContext: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.pieces;

public record StructurePieceSerializationContext(net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureTemplateManager) {
    public static StructurePieceSerializationContext fromLevel(net.minecraft.server.level.ServerLevel level) {
        // Ignores the level, while Minecraft takes its managers from it.
        return new StructurePieceSerializationContext(new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager());
    }
}
