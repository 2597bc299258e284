// Stand-in for Minecraft's ButtonBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class ButtonBlock extends net.minecraft.world.level.block.Block {
    public ButtonBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
