/*
 * Adds four buttons to the vanilla options screen grid, each opening one of the mod's settings
 * screens with the options screen as its parent. The hook runs just before the grid is added to
 * the header-and-footer contents, and captures the grid's row helper so the buttons join the same
 * grid as the vanilla entries.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.sugar.Local;

import fr.ixrerix.sanctuary.client.FoodDetailsClient;
import fr.ixrerix.sanctuary.client.FoodDetailsOptionsScreen;
import fr.ixrerix.sanctuary.client.NotificationClient;
import fr.ixrerix.sanctuary.client.NotificationOptionsScreen;
import fr.ixrerix.sanctuary.client.panorama.PanoramaCapture;
import fr.ixrerix.sanctuary.client.panorama.PanoramaOptionsScreen;
import fr.ixrerix.sanctuary.client.shader.ShaderOptionsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.layouts.GridLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsScreen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(OptionsScreen.class)
public abstract class NotificationOptionsMixin {
    @Inject(method = "init", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/layouts/HeaderAndFooterLayout;addToContents(Lnet/minecraft/client/gui/layouts/LayoutElement;)Lnet/minecraft/client/gui/layouts/LayoutElement;"))
    private void sanctuary$notifications(CallbackInfo ci, @Local GridLayout.RowHelper helper) {
        // Captured once so each opened screen can return to this options screen.
        Screen parent = (Screen) (Object) this;
        helper.addChild(Button.builder(NotificationClient.label("title"), b -> Minecraft.getInstance().gui.setScreen(new NotificationOptionsScreen(parent))).width(150).build());
        helper.addChild(Button.builder(FoodDetailsClient.label("title"), b -> Minecraft.getInstance().gui.setScreen(new FoodDetailsOptionsScreen(parent))).width(150).build());
        helper.addChild(Button.builder(PanoramaCapture.label("title"), b -> Minecraft.getInstance().gui.setScreen(new PanoramaOptionsScreen(parent))).width(150).build());
        // Uses a direct translation key, unlike the three buttons above, which take their titles
        // from a label helper.
        helper.addChild(Button.builder(Component.translatable("sanctuary.shaders.title"), b -> Minecraft.getInstance().gui.setScreen(new ShaderOptionsScreen(parent))).width(150).build());
    }
}
