/*
 * Hooks the end of BlockItem.place and, when placement consumed the action and the placer is a
 * server player, reports the item's block to the block codex as placed.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Reports each block a server player places to the block codex. */
@Mixin(BlockItem.class)
public abstract class BlockKnowledgePlaceMixin {
    @Inject(method = "place", at = @At("RETURN"))
    private void sanctuary$blockKnowledgePlace(BlockPlaceContext context, CallbackInfoReturnable<InteractionResult> info) {
        // Placements that did not consume the action report nothing, and client-side or
        // player-less placements are skipped by the ServerPlayer check.
        if (info.getReturnValue().consumesAction() && context.getPlayer() instanceof ServerPlayer player) {
            BlockKnowledgeService.recordPlaced(player, ((BlockItem) (Object) this).getBlock());
        }
    }
}
