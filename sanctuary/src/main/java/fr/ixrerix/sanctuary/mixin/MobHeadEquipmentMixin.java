/*
 * Gives every Mob a lazily created MobHeadEquipment holder, reached through HeadEquipment.Access,
 * and hooks the mob's save and load so that holder writes and reads alongside the vanilla extra
 * data. It also makes the mob report that it needs custom persistence while its head slot holds
 * something or the holder is not readable, so such mobs are kept rather than despawned.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.HeadEquipment;
import fr.ixrerix.sanctuary.cosmetics.MobHeadEquipment;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class MobHeadEquipmentMixin implements HeadEquipment.Access {
    @Unique private MobHeadEquipment sanctuary$head;

    @Override
    public MobHeadEquipment sanctuary$mobHead() {
        // Created on first use rather than at construction, so the save, load and persistence
        // hooks all share one instance whichever of them runs first.
        if (sanctuary$head == null)
            sanctuary$head = new MobHeadEquipment((Mob) (Object) this);
        return sanctuary$head;
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void sanctuary$write(ValueOutput output, CallbackInfo callback) {
        sanctuary$mobHead().write(output);
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void sanctuary$read(ValueInput input, CallbackInfo callback) {
        sanctuary$mobHead().read(input);
    }

    @Inject(method = "requiresCustomPersistence", at = @At("RETURN"), cancellable = true)
    private void sanctuary$keepEquipped(CallbackInfoReturnable<Boolean> callback) {
        if (!HeadEquipment.get((Mob) (Object) this).isEmpty() || !sanctuary$mobHead().readable())
            callback.setReturnValue(true);
    }
}
