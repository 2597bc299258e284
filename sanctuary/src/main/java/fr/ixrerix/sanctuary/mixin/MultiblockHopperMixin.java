/*
 * Replaces the container a hopper finds at a position that belongs to a multiblock machine. A
 * ready machine gives a MultiblockContainer over its shared storage, and one that is not ready
 * gives an empty container. Positions outside any machine, and client levels, fall through to the
 * vanilla lookup.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.multiblock.MultiblockContainer;
import fr.ixrerix.sanctuary.multiblock.MultiblockData;
import fr.ixrerix.sanctuary.multiblock.Multiblocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HopperBlockEntity.class)
public abstract class MultiblockHopperMixin {
    @Inject(method = "getBlockContainer", at = @At("HEAD"), cancellable = true)
    private static void sanctuary$sharedStorage(Level world, BlockPos pos, BlockState state,
                                                CallbackInfoReturnable<Container> cir) {
        if (world instanceof ServerLevel server) {
            MultiblockData.Machine machine = MultiblockData.get(server).at(pos);
            // SimpleContainer(0) has no slots, so a hopper can neither insert into nor pull from
            // the machine while Multiblocks.ready is false.
            if (machine != null) cir.setReturnValue(Multiblocks.ready(server, machine)
                    ? new MultiblockContainer(server, machine) : new SimpleContainer(0));
        }
    }
}
