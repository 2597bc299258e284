/*
 * Hooks three points of the HUD's hunger row drawing, and FoodDetailsClient receives them in a
 * fixed order within each extractFood call: begin at the head, then underlay and position for the
 * wrapped sprite draw, then render at return. Nothing here is cached between calls. What
 * FoodDetailsClient keeps between these calls is its own concern.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import fr.ixrerix.sanctuary.client.FoodDetailsClient;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Listens while Minecraft draws the hunger row, then draws the food details once the row is known. */
@Mixin(Hud.class)
public abstract class FoodDetailsHudMixin {
    @Inject(method = "extractFood", at = @At("HEAD"))
    private void sanctuary$begin(CallbackInfo callback) {
        // Runs at HEAD, so it always comes before any wrapped sprite draw of the same pass.
        FoodDetailsClient.begin();
    }

    /**
     * Draws the exhaustion underlay beneath each hunger icon and records the icon's position before vanilla draws it.
     */
    @WrapOperation(method = "extractFood",
        at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V",
            ordinal = 0))
    private void sanctuary$record(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier sprite, int x, int y,
                                  int width, int height, Operation<Void> original) {
        // Drawn before the original call so the vanilla icon, drawn later, lands on top of the
        // underlay.
        FoodDetailsClient.exhaustionUnderlay(graphics, x, y);
        FoodDetailsClient.position(x, y);
        // The original call must still run, or the hunger icon itself would disappear.
        original.call(graphics, pipeline, sprite, x, y, width, height);
    }

    /**
     * RETURN runs after every sprite draw of the pass, so every position reported for this pass is
     * already known when render is called.
     */
    @Inject(method = "extractFood", at = @At("RETURN"))
    private void sanctuary$details(GuiGraphicsExtractor graphics, Player player, int screenHeight, int screenWidth,
                                   CallbackInfo callback) {
        FoodDetailsClient.render(graphics);
    }
}
