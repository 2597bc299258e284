/*
 * Generates setters for InventoryScreen's xMouse and yMouse fields, used by casting an
 * InventoryScreen to this interface.
 */
package fr.ixrerix.sanctuary.mixin.client;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Writes the inventory screen's stored pointer position. */
@Mixin(InventoryScreen.class)
public interface InventoryPointerAccess {
    /**
     * Each setter takes a float, matching the field it writes.
     */
    @Accessor("xMouse")
    void sanctuary$xMouse(float value);

    @Accessor("yMouse")
    void sanctuary$yMouse(float value);
}
