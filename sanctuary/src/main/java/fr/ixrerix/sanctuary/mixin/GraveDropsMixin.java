/*
 * Replaces the loot of any block whose block entity GraveService treats as a grave with that
 * grave's single head item.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.grave.GraveService;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SkullBlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.class)
abstract class GraveDropsMixin {
    @Inject(method = "getDrops", at = @At("HEAD"), cancellable = true)
    private void sanctuary$carryContents(BlockState state, LootParams.Builder params, CallbackInfoReturnable<List<ItemStack>> ci) {
        // getOptionalParameter yields null when the loot context carries no block entity, and that
        // value is passed to isGrave as it is.
        BlockEntity be = params.getOptionalParameter(LootContextParams.BLOCK_ENTITY);
        // On a match the loot table is skipped entirely, and the drop list holds only the head
        // built from that skull.
        if (GraveService.isGrave(be)) ci.setReturnValue(List.of(GraveService.head((SkullBlockEntity) be)));
    }
}
