/*
 * On the main resource pack screen, adds a template button as a row above the game's own footer
 * buttons. Other pack screens, such as a world's data packs, keep the footer unchanged.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.ixrerix.sanctuary.client.ResourcePackTemplate;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LayoutElement;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(PackSelectionScreen.class)
public abstract class PackSelectionScreenMixin {

    /**
     * The folder this screen lists; it decides whether the extra button is shown.
     */
    @Shadow @Final private Path packDir;

    @WrapOperation(method = "init", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/gui/layouts/HeaderAndFooterLayout;"
            + "addToFooter(Lnet/minecraft/client/gui/layouts/LayoutElement;)Lnet/minecraft/client/gui/layouts/LayoutElement;"))
    private LayoutElement sanctuary$personalPack(HeaderAndFooterLayout layout, LayoutElement nativeButtons,
            Operation<LayoutElement> original) {
        // Both paths are made absolute and normalised, so the same folder written two ways still
        // matches.
        if (!packDir.toAbsolutePath().normalize().equals(
                Minecraft.getInstance().getResourcePackDirectory().toAbsolutePath().normalize())) {
            return original.call(layout, nativeButtons);
        }
        // The footer is made taller so it fits two rows stacked 4 pixels apart.
        layout.setFooterHeight(56);
        LinearLayout rows = LinearLayout.vertical().spacing(4);
        rows.addChild(ResourcePackTemplate.button(packDir));
        rows.addChild(nativeButtons);
        // The combined rows go into the footer in place of the native buttons alone.
        original.call(layout, rows);
        // The native buttons are returned rather than the rows, so code in init that uses the
        // value returned from addToFooter still gets the element it passed in.
        return nativeButtons;
    }
}
