/*
 * Makes a grave block broken by a player with infinite materials still yield its head item.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.grave.GraveService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Block.class)
abstract class GraveCreativeBreakMixin {
    /**
     * Runs at HEAD, while the skull block entity is still in place, so GraveService.head can read
     * it before the block is destroyed. The head is popped as a resource at the block position,
     * and client-side calls do nothing.
     */
    @Inject(method = "playerWillDestroy", at = @At("HEAD"))
    private void sanctuary$preserveOperatorBreak(Level level, BlockPos pos, BlockState state, Player player, CallbackInfoReturnable<BlockState> ci) {
        if (!level.isClientSide() && player.hasInfiniteMaterials() && GraveService.isGrave(level.getBlockEntity(pos)))
            Block.popResource(level, pos, GraveService.head((SkullBlockEntity) level.getBlockEntity(pos)));
    }
}
