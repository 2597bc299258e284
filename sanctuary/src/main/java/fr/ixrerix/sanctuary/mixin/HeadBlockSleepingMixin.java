/*
 * Runs three sleeping-related methods of a living entity inside HeadBlockService.scoped, keyed by
 * whatever HeadBlockService.sleeping returns for this entity. The vanilla method is invoked only
 * through the callback, so whatever scope that service sets up covers the bed check, waking and
 * bed orientation.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(LivingEntity.class)
public abstract class HeadBlockSleepingMixin {
    @WrapMethod(method = "checkBedExists")
    private boolean sanctuary$bed(Operation<Boolean> next) {
        return HeadBlockService.scoped(HeadBlockService.sleeping((LivingEntity) (Object) this),
                () -> next.call());
    }

    @WrapMethod(method = "stopSleeping")
    private void sanctuary$wake(Operation<Void> next) {
        HeadBlockService.scoped(HeadBlockService.sleeping((LivingEntity) (Object) this),
                () -> next.call());
    }

    @WrapMethod(method = "getBedOrientation")
    private Direction sanctuary$orientation(Operation<Direction> next) {
        return HeadBlockService.scoped(HeadBlockService.sleeping((LivingEntity) (Object) this),
                () -> next.call());
    }
}
