// Stand-in for Minecraft's IronBarsBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class IronBarsBlock extends net.minecraft.world.level.block.Block {
    public IronBarsBlock(net.minecraft.world.level.block.state.BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** Bars join sturdy faces and other bars. */
    public final boolean attachsTo(net.minecraft.world.level.block.state.BlockState state, boolean faceSturdy) {
        // Minecraft also attaches bars to walls.
        return faceSturdy || state.getBlock() instanceof IronBarsBlock;
    }
}
