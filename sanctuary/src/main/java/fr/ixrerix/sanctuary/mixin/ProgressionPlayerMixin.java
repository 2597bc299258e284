/*
 * Replaces two player results with progression-driven ones and keeps no state of its own. Death
 * experience is swapped only when a healthy progression session and per-player effects exist.
 * Server player names are rewrapped after vanilla has built them.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cycle.InhabitantNames;
import fr.ixrerix.sanctuary.progression.ProgressEffects;
import fr.ixrerix.sanctuary.progression.ProgressionService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.gamerules.GameRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The two player-side progression hooks: the death XP computed from the configured
 * fraction, and display names passed through {@link InhabitantNames}.
 */
@Mixin(Player.class)
public abstract class ProgressionPlayerMixin {

    @Inject(method = "getBaseExperienceReward", at = @At("HEAD"), cancellable = true)
    private void sanctuary$xp(ServerLevel level, CallbackInfoReturnable<Integer> cir) {
        Player player = (Player) (Object) this;
        ProgressionService.Session session = ProgressionService.session(level.getServer());
        // All three must hold to take over: a session exists for this server, it is flagged
        // healthy, and ProgressEffects has data for this player; any missing piece leaves the
        // vanilla reward.
        if (session == null || !session.healthy || ProgressEffects.get(player) == null) {
            return; // vanilla
        }
        boolean keepInventory = level.getGameRules()
                .get(GameRules.KEEP_INVENTORY);
        // Returns 0 under keep-inventory or for a spectator; otherwise the amount comes from
        // ProgressEffects.deathXp using the session's configured fraction.
        cir.setReturnValue(!keepInventory && !player.isSpectator()
                ? ProgressEffects.deathXp(player, session.config.deathXpFraction()) : 0);
    }

    /** Server player names are decorated by the inhabitant naming. */
    @Inject(method = "getDisplayName", at = @At("RETURN"), cancellable = true)
    private void sanctuary$color(CallbackInfoReturnable<Component> cir) {
        // Runs at RETURN so the vanilla component is already built and can be passed in;
        // non-server players keep the vanilla name.
        if ((Object) this instanceof ServerPlayer player) {
            cir.setReturnValue(InhabitantNames.display(player, cir.getReturnValue()));
        }
    }
}
