// Stand-in for Minecraft's SlabBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SlabBlock extends net.minecraft.world.level.block.Block {
    public SlabBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.SlabType> TYPE = net.minecraft.world.level.block.state.properties.BlockStateProperties.SLAB_TYPE;
}
