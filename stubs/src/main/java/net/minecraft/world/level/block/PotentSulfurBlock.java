// Stand-in for Minecraft's PotentSulfurBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class PotentSulfurBlock extends net.minecraft.world.level.block.Block {
    public PotentSulfurBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    public static final net.minecraft.world.level.block.state.properties.EnumProperty<net.minecraft.world.level.block.state.properties.PotentSulfurState> STATE = net.minecraft.world.level.block.state.properties.EnumProperty.create("state", net.minecraft.world.level.block.state.properties.PotentSulfurState.class);
}
