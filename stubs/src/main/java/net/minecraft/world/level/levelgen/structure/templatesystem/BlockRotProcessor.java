// Stand-in for Minecraft's BlockRotProcessor: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class BlockRotProcessor extends StructureProcessor {
    private final float integrity;

    public BlockRotProcessor(float integrity) {
        this.integrity = integrity;
    }
}
