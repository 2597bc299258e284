// Stand-in for Minecraft's BlockMatchTest: only what Sanctuary calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class BlockMatchTest extends RuleTest {
    private final net.minecraft.world.level.block.Block block;

    public BlockMatchTest(net.minecraft.world.level.block.Block block) {
        this.block = block;
    }
}
