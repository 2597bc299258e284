/*
 * Brackets a player's death with grave handling: GraveService.begin runs before die, and
 * GraveService.finish runs after it, followed by Arenas.died.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.arena.Arenas;
import fr.ixrerix.sanctuary.grave.GraveService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerPlayer.class)
abstract class GraveDeathMixin {
    /**
     * begin receives the player and the damage source before any of die's own logic runs.
     */
    @Inject(method = "die", at = @At("HEAD"))
    private void sanctuary$begin(DamageSource s, CallbackInfo ci) { GraveService.begin((ServerPlayer) (Object) this, s); }

    /**
     * finish comes first, then the arena is told of the death. Both run only when die returns
     * normally.
     */
    @Inject(method = "die", at = @At("RETURN"))
    private void sanctuary$finish(DamageSource s, CallbackInfo ci) {
        GraveService.finish((ServerPlayer) (Object) this);
        Arenas.died((ServerPlayer) (Object) this);
    }
}
