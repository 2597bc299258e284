/*
 * Stops the server from adding block data to a picked item when the picked position resolves to a
 * super piston source item.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.multiblock.SuperPistonBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerGamePacketListenerImpl.class)
public abstract class SuperPistonPickDataMixin {
    @Inject(method = "addBlockDataToItem", at = @At("HEAD"), cancellable = true)
    private static void sanctuary$ordinaryComponent(BlockState state, ServerLevel level, BlockPos pos, ItemStack stack,
            CallbackInfo callback) {
        // A non-empty sourceItem marks a super piston position; cancelling at the head skips
        // vanilla's data step entirely, so the stack gets none of the block data it would add.
        if (!SuperPistonBlocks.sourceItem(level, pos, state).isEmpty()) {
            callback.cancel();
        }
    }
}
