/*
 * Adds a revision counter to each LevelChunkSection and exposes it through TerrainSectionRevision,
 * so a caller can compare two readings to learn whether the section's block types may have changed
 * in between.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.knowledge.census.TerrainSectionRevision;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunkSection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bumps a per-section revision whenever a block type changes or the block
 * counts are recalculated.
 */
@Mixin(LevelChunkSection.class)
public abstract class TerrainCensusSectionMixin implements TerrainSectionRevision {
    /**
     * volatile so readers on other threads see the latest value without locking.
     */
    @Unique
    private volatile long sanctuary$censusRevision;

    @Override
    public long sanctuary$censusRevision() {
        return sanctuary$censusRevision;
    }

    @Inject(method = "setBlockState(IIILnet/minecraft/world/level/block/state/BlockState;Z)"
            + "Lnet/minecraft/world/level/block/state/BlockState;", at = @At("RETURN"))
    private void sanctuary$materialChanged(int x, int y, int z, BlockState state, boolean debug,
            CallbackInfoReturnable<BlockState> callback) {
        // setBlockState returns the previous state, so the counter moves only when the block type
        // changes; a property-only change on the same block, such as a new facing, leaves it
        // alone.
        if (callback.getReturnValue().getBlock() != state.getBlock()) {
            sanctuary$censusRevision++;
        }
    }

    @Inject(method = "recalcBlockCounts", at = @At("RETURN"))
    private void sanctuary$bulkMaterialsChanged(CallbackInfo callback) {
        // A recount can follow bulk changes made without setBlockState, so it always bumps.
        sanctuary$censusRevision++;
    }
}
