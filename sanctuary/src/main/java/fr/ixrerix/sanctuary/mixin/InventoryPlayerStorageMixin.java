/*
 * Gives every player two containers, an overflow store and an accessory store, and saves and loads
 * them with the player's own data. Each accessor creates its container the first time it is
 * called, so the save hooks and other callers always get an object. Loading and saving run after
 * the player's own data is handled, and both take the overflow container first and the accessories
 * second.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.inventory.AccessoryAccess;
import fr.ixrerix.sanctuary.inventory.AccessoryContainer;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowAccess;
import fr.ixrerix.sanctuary.inventory.SanctuaryOverflowContainer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
abstract class InventoryPlayerStorageMixin implements SanctuaryOverflowAccess, AccessoryAccess {
    @Unique
    private SanctuaryOverflowContainer sanctuary$extra;
    @Unique
    private AccessoryContainer sanctuary$accessories;

    @Override
    public AccessoryContainer sanctuary$accessories() {
        // Creating the container on first use means a load can run before anything else has asked
        // for it. The same instance is then returned for the rest of the player's life.
        if (sanctuary$accessories == null) sanctuary$accessories = new AccessoryContainer((Player) (Object) this);
        return sanctuary$accessories;
    }

    @Override
    public SanctuaryOverflowContainer sanctuary$overflowContainer() {
        if (sanctuary$extra == null) sanctuary$extra = new SanctuaryOverflowContainer((Player) (Object) this);
        return sanctuary$extra;
    }
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void sanctuary$read(ValueInput input, CallbackInfo ci) {
        // Reads use the same order as writes below. Both go through the accessors rather than the
        // fields, so a container that was never touched still gets created and filled.
        sanctuary$overflowContainer().read(input);
        sanctuary$accessories().read(input);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void sanctuary$write(ValueOutput output, CallbackInfo ci) {
        sanctuary$overflowContainer().write(output);
        sanctuary$accessories().write(output);
    }

}
