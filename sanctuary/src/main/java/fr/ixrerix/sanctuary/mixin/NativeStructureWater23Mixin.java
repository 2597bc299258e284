/*
 * Overrides the sea level a world-generation region reports. The value set in
 * NativeStructurePlacement23 wins, then ExpansionOcean23's decoration sea level, and the vanilla
 * value applies only when both are null.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.expansion.ExpansionOcean23;
import fr.ixrerix.sanctuary.expansion.NativeStructurePlacement23;

import net.minecraft.server.level.WorldGenRegion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class NativeStructureWater23Mixin {
    @Inject(method = "getSeaLevel", at = @At("HEAD"), cancellable = true)
    private void sanctuary$localWater23(CallbackInfoReturnable<Integer> callback) {
        Integer ownWater = NativeStructurePlacement23.seaLevel();
        if (ownWater == null)
            ownWater = ExpansionOcean23.decorationSeaLevel();
        if (ownWater != null)
            callback.setReturnValue(ownWater);
    }
}
