/*
 * Forwards every stat a server player is awarded to the block codex, after ServerPlayer.awardStat
 * has run, so the service decides which stats matter.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.knowledge.BlockKnowledgeService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Reports a server player's mined, dropped and picked-up stats to the block codex. */
@Mixin(ServerPlayer.class)
public abstract class BlockKnowledgeStatMixin {
    @Inject(method = "awardStat(Lnet/minecraft/stats/Stat;I)V", at = @At("TAIL"))
    private void sanctuary$blockKnowledgeStat(Stat<?> stat, int amount, CallbackInfo ci) {
        // The mixin is merged into ServerPlayer, so this cast yields the player being awarded.
        BlockKnowledgeService.statChanged((ServerPlayer) (Object) this, stat);
    }
}
