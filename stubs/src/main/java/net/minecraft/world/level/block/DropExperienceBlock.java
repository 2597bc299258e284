// Stand-in for Minecraft's DropExperienceBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class DropExperienceBlock extends net.minecraft.world.level.block.Block {
    /**
     * Ignores experience, unlike Minecraft, which drops it when the block is mined.
     */
    public DropExperienceBlock(net.minecraft.util.valueproviders.IntProvider experience, net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
