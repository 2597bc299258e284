/*
 * Reports each lightning strike on the server to MobHeadActions, passing the level and the bolt's
 * strike position at the moment the bolt powers lightning rods.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.MobHeadActions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LightningBolt;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LightningBolt.class)
public abstract class MobHeadLightningStrikeMixin {
    /**
     * Shadow of the bolt's private strike-position method; the body only satisfies the compiler,
     * because Mixin binds calls to the real method.
     */
    @Shadow private BlockPos getStrikePosition() { throw new AssertionError(); }

    @Inject(method = "powerLightningRod", at = @At("HEAD"))
    private void sanctuary$power(CallbackInfo callback) {
        LightningBolt bolt = (LightningBolt) (Object) this;
        // Bolts in a client level are skipped, since MobHeadActions.lightning takes a ServerLevel;
        // at HEAD this runs before the vanilla rod handling.
        if (bolt.level() instanceof ServerLevel server) MobHeadActions.lightning(server, getStrikePosition());
    }
}
