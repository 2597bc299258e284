/*
 * Adjusts the exhaustion amount a player is charged before the game applies it, passing it through
 * the companion passives for server-side players only.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.companion.CompanionPassives;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Lets a mount companion (donkey, horse, camel...) lighten the exhaustion of sprinting.
 */
@Mixin(Player.class)
public abstract class CompanionExhaustionMixin {
    /**
     * With argsOnly at HEAD, the float parameter is rewritten before any of the method body reads
     * it.
     */
    @ModifyVariable(method = "causeFoodExhaustion", at = @At("HEAD"), argsOnly = true)
    private float sanctuary$sprintExhaustion(float amount) {
        // Client-side players keep the amount unchanged, because only a ServerPlayer is handed to
        // the passives.
        return (Object) this instanceof ServerPlayer player ? CompanionPassives.sprintExhaustion(player, amount) : amount;
    }
}
