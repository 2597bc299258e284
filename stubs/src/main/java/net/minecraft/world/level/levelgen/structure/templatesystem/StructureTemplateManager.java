// Stand-in for Minecraft's StructureTemplateManager: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
    /** Templates are not loaded here; every id gives an empty template. */
    public StructureTemplate getOrCreate(net.minecraft.resources.Identifier id) {
        return new StructureTemplate();
    }
}
