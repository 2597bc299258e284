// Stand-in for Minecraft's TemplateStructurePiece: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure;

public abstract class TemplateStructurePiece extends net.minecraft.world.level.levelgen.structure.StructurePiece {
    protected final String templateName;
    protected net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate template;
    protected net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings placeSettings;
    protected net.minecraft.core.BlockPos templatePosition;

    public TemplateStructurePiece(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager manager, net.minecraft.resources.Identifier location, String templateName, net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings settings, net.minecraft.core.BlockPos position) {
        super(type, genDepth, manager.getOrCreate(location).getBoundingBox(settings, position));
        this.templateName = templateName;
        this.template = manager.getOrCreate(location);
        this.placeSettings = settings;
        this.templatePosition = position;
    }

    public TemplateStructurePiece(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, net.minecraft.nbt.CompoundTag tag, net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager manager, java.util.function.Function<net.minecraft.resources.Identifier, net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings> settingsFactory) {
        super(type, tag);
        this.templateName = tag.getStringOr("Template", "");
        this.templatePosition = new net.minecraft.core.BlockPos(tag.getIntOr("TPX", 0), tag.getIntOr("TPY", 0), tag.getIntOr("TPZ", 0));
        net.minecraft.resources.Identifier location = net.minecraft.resources.Identifier.parse(templateName);
        this.template = manager.getOrCreate(location);
        this.placeSettings = settingsFactory.apply(location);
    }

    public net.minecraft.core.BlockPos templatePosition() {
        return templatePosition;
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings placeSettings() {
        return placeSettings;
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext context, net.minecraft.nbt.CompoundTag tag) {
        tag.putInt("TPX", templatePosition.getX());
        tag.putInt("TPY", templatePosition.getY());
        tag.putInt("TPZ", templatePosition.getZ());
        tag.putString("Template", templateName);
    }

    protected abstract void handleDataMarker(String marker, net.minecraft.core.BlockPos position, net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.util.RandomSource random, BoundingBox chunkBox);

    /** Host template placement; nothing is written here (no world simulation). */
    @Override
    public void postProcess(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.StructureManager structureManager, net.minecraft.world.level.chunk.ChunkGenerator generator, net.minecraft.util.RandomSource random, BoundingBox chunkBox, net.minecraft.world.level.ChunkPos chunkPos, net.minecraft.core.BlockPos pivot) {
    }

    /**
     * Leaves template, settings and position null and the name empty, while Minecraft's class has
     * no such constructor.
     */
    protected TemplateStructurePiece(net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType type, int genDepth, net.minecraft.world.level.levelgen.structure.BoundingBox boundingBox) {
        super(type, genDepth, boundingBox);
        this.templateName = "";
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate template() {
        return template;
    }
}
