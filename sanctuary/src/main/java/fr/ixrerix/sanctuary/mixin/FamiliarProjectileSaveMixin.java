/*
 * Keeps projectiles that FamiliarProjectiles manages out of saved data by answering false to
 * shouldBeSaved. All other entities, including unmanaged projectiles, reach vanilla's own check,
 * so managed shots are not restored on load.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.familiar.FamiliarProjectiles;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class FamiliarProjectileSaveMixin {
    @Inject(method = "shouldBeSaved", at = @At("HEAD"), cancellable = true)
    private void sanctuary$transientFamiliarShot(CallbackInfoReturnable<Boolean> cir) {
        if ((Object)this instanceof Projectile p && FamiliarProjectiles.managed(p)) cir.setReturnValue(false);
    }
}
