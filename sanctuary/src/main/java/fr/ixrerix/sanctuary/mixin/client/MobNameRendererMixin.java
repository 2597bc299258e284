/*
 * Overrides the name tag of any entity. When SanctuaryMobNames returns a name, it becomes
 * getNameTag's result and the vanilla body is skipped.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.SanctuaryMobNames;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EntityRenderer.class)
public abstract class MobNameRendererMixin {

    @Inject(method = "getNameTag", at = @At("HEAD"), cancellable = true)
    private void sanctuary$useUnlockedName(Entity entity, CallbackInfoReturnable<Component> cir) {
        Component name = SanctuaryMobNames.name(entity);
        // Null means no override, and the vanilla name tag logic runs unchanged.
        if (name != null) {
            cir.setReturnValue(name);
        }
    }
}
