/*
 * Lets code outside Slot call its protected onSwapCraft with an amount, through a generated
 * invoker method.
 */
package fr.ixrerix.sanctuary.mixin;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the slot's protected onSwapCraft. */
@Mixin(Slot.class)
public interface SlotCraftAccess {
    @Invoker("onSwapCraft")
    void sanctuary$onSwapCraft(int amount);
}
