/*
 * Takes over the server tick of furnaces that belong to a multiblock machine. Unless
 * MultiblockCooking reports a native tick, such furnaces skip vanilla ticking altogether. Other
 * furnaces tick normally, after their block's LIT property is synced to whether fuel is still
 * burning.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.multiblock.MultiblockCooking;
import fr.ixrerix.sanctuary.multiblock.MultiblockData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractFurnaceBlockEntity.class)
public abstract class MultiblockFurnaceMixin {
    @Inject(method = "serverTick", at = @At("HEAD"), cancellable = true)
    private static void sanctuary$groupTick(ServerLevel level, BlockPos position, BlockState state,
                                            AbstractFurnaceBlockEntity furnace, CallbackInfo callback) {
        // When nativeTick() is true the hook steps aside, so a tick driven through
        // MultiblockCooking runs the vanilla logic unchanged instead of being cancelled here.
        if (MultiblockCooking.nativeTick()) return;
        if (MultiblockData.get(level).at(position) != null) {
            callback.cancel();
            return;
        }
        // Example: a furnace with litTimeRemaining 0 whose state still says LIT=true is set back
        // to unlit before vanilla ticks. The block is updated only when the two differ.
        boolean lit = ((MultiblockFurnaceAccess) furnace).sanctuary$heat() > 0;
        if (state.getValue(AbstractFurnaceBlock.LIT) != lit)
            level.setBlockAndUpdate(position, state.setValue(AbstractFurnaceBlock.LIT, lit));
    }
}
