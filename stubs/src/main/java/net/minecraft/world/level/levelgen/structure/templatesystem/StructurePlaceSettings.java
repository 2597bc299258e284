// Stand-in for Minecraft's StructurePlaceSettings: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
    private net.minecraft.world.level.block.Rotation rotation = net.minecraft.world.level.block.Rotation.NONE;
    private final java.util.List<StructureProcessor> processors = new java.util.ArrayList<>();

    public StructurePlaceSettings setRotation(net.minecraft.world.level.block.Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public net.minecraft.world.level.block.Rotation getRotation() {
        return rotation;
    }

    public StructurePlaceSettings addProcessor(StructureProcessor processor) {
        processors.add(processor);
        return this;
    }
}
