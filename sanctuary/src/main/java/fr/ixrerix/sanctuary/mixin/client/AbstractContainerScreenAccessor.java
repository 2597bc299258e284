/*
 * Exposes container screen fields to Sanctuary code. The hovered slot and the screen origin can be
 * read, and the origin and image size can be written.
 */
package fr.ixrerix.sanctuary.mixin.client;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class)
public interface AbstractContainerScreenAccessor {
    /**
     * Vanilla leaves the hovered slot null while the cursor is over no slot.
     */
    @Accessor("hoveredSlot")
    Slot sanctuary$getHoveredSlot();

    @Accessor("leftPos")
    int sanctuary$getLeftPos();

    @Accessor("leftPos")
    void sanctuary$setLeftPos(int leftPos);

    @Accessor("topPos")
    int sanctuary$getTopPos();

    @Accessor("topPos")
    void sanctuary$setTopPos(int topPos);

    /**
     * The image size has setters only; no getter is generated for either dimension.
     */
    @Accessor("imageWidth")
    void sanctuary$setImageWidth(int imageWidth);

    @Accessor("imageHeight")
    void sanctuary$setImageHeight(int imageHeight);
}
