/*
 * Makes picking a moving piston block return the super piston's source item in place of vanilla's
 * clone stack. SuperPistonBlocks.sourceItem decides; an empty result means the position is not a
 * super piston and vanilla proceeds.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.multiblock.SuperPistonBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MovingPistonBlock.class)
public abstract class SuperPistonPickMixin {
    @Inject(method = "getCloneItemStack", at = @At("HEAD"), cancellable = true)
    private void sanctuary$source(LevelReader level, BlockPos pos, BlockState state, boolean includeData,
            CallbackInfoReturnable<ItemStack> callback) {
        ItemStack stack = SuperPistonBlocks.sourceItem(level, pos, state);
        // Only a non-empty stack short-circuits the method; includeData is not consulted, so the
        // same stack is returned either way.
        if (!stack.isEmpty()) {
            callback.setReturnValue(stack);
        }
    }
}
