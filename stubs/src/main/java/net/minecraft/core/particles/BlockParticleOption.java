// Stand-in for Minecraft's BlockParticleOption: only what Sanctuary calls.
package net.minecraft.core.particles;

/**
 * Type and state are stored but nothing here reads them back, unlike Minecraft's getters.
 */
public class BlockParticleOption extends ParticleOptions {
    private final ParticleType<BlockParticleOption> type;
    private final net.minecraft.world.level.block.state.BlockState state;

    public BlockParticleOption(ParticleType<BlockParticleOption> type, net.minecraft.world.level.block.state.BlockState state) {
        this.type = type;
        this.state = state;
    }
}
