// Stand-in for Minecraft's CappedProcessor: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class CappedProcessor extends StructureProcessor {
    private final StructureProcessor delegate;
    private final net.minecraft.util.valueproviders.IntProvider limit;

    public CappedProcessor(StructureProcessor delegate, net.minecraft.util.valueproviders.IntProvider limit) {
        this.delegate = delegate;
        this.limit = limit;
    }
}
