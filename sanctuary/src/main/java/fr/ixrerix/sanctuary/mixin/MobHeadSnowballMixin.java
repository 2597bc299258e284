/*
 * When a snowball hits a mob on the server, calls MobHeadActions.activate on that mob once the
 * vanilla hit handling has finished. The call gets a thrown-projectile damage source that names
 * the snowball and its owner.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.MobHeadActions;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.throwableitemprojectile.Snowball;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Snowball.class)
public abstract class MobHeadSnowballMixin {
    @Inject(method = "onHitEntity", at = @At("TAIL"))
    private void sanctuary$activate(EntityHitResult hit, CallbackInfo callback) {
        Snowball ball = (Snowball) (Object) this;
        // Only the server side acts. The owner is passed to thrown() as it is, so an unowned
        // snowball still builds a source.
        if (!ball.level().isClientSide() && hit.getEntity() instanceof Mob mob)
            MobHeadActions.activate(mob, ball.damageSources().thrown(ball, ball.getOwner()), true);
    }
}
