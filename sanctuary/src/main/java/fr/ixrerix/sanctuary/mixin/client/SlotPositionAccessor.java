/*
 * Exposes setters for a slot's x and y; @Mutable allows these final fields to be assigned, so code
 * can move slots after they are built.
 */
package fr.ixrerix.sanctuary.mixin.client;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Slot.class)
public interface SlotPositionAccessor {
    @Accessor("x")
    @Mutable
    void sanctuary$setX(int x);

    @Accessor("y")
    @Mutable
    void sanctuary$setY(int y);
}
