/*
 * Dissolves a registered multiblock machine when one of its barrel or furnace blocks is replaced
 * by a different block in a server chunk. It decides this from the previous state that
 * setBlockState returns.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.multiblock.MultiblockData;
import fr.ixrerix.sanctuary.multiblock.Multiblocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
public abstract class MultiblockBreakMixin {
    @Inject(method = "setBlockState", at = @At("RETURN"))
    private void sanctuary$componentRemoved(BlockPos position, BlockState state, int flags, CallbackInfoReturnable<BlockState> callback) {
        // Some changes are ignored: a null previous state, a change that keeps the same block (for
        // example a furnace only toggling LIT), and any old block that was neither a barrel nor a
        // furnace.
        BlockState before = callback.getReturnValue();
        if (before == null || before.getBlock() == state.getBlock()
                || !before.is(Blocks.BARREL) && !before.is(Blocks.FURNACE)) return;
        if (((LevelChunk) (Object) this).getLevel() instanceof ServerLevel level) {
            // at(position) gives null for a position that belongs to no machine, and nothing is
            // dissolved then.
            MultiblockData.Machine machine = MultiblockData.get(level).at(position);
            if (machine != null) Multiblocks.dissolve(level, machine);
        }
    }
}
