// Stand-in for Minecraft's AbstractFurnaceBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AbstractFurnaceBlock extends net.minecraft.world.level.block.Block {
    public AbstractFurnaceBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * A new lit property, not Minecraft's shared BlockStateProperties.LIT object.
     */
    public static final net.minecraft.world.level.block.state.properties.BooleanProperty LIT = net.minecraft.world.level.block.state.properties.BooleanProperty.create("lit");
}
