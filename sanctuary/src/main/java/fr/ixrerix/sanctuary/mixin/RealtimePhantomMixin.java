/*
 * Cancels the phantom spawner's tick at its head in any level where RealtimeService reports
 * active, so none of its spawning logic runs there; other levels tick normally.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.realtime.RealtimeService;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.PhantomSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** No phantom spawning while real time drives the level. */
@Mixin(PhantomSpawner.class)
public abstract class RealtimePhantomMixin {

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void sanctuary$noInsomnia(ServerLevel level, boolean spawnEnemies, CallbackInfo ci) {
        if (RealtimeService.active(level)) {
            // Cancelling at HEAD skips the whole vanilla tick body, for this call only.
            ci.cancel();
        }
    }
}
