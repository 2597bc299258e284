package fr.ixrerix.sanctuary.mixin.client;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The creative tab wrapper is package-private in the game, so it is named by its binary name.
 */
@Mixin(targets = "net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen$SlotWrapper")
public interface CreativeSlotWrapperAccessor {
    /**
     * This returns the inventory slot a creative wrapper stands for, which holds the real
     * container and index.
     */
    @Accessor("target")
    Slot sanctuary$targetSlot();
}
