// Stand-in for Minecraft's BedBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class BedBlock extends net.minecraft.world.level.block.Block {
    public BedBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }
}
