/*
 * Adjusts the HUD while the progression client is active. It keeps the experience bar in the
 * contextual slot even when waypoints exist, then draws its own locator bar after the hotbar. It
 * skips one armor sprite and rescales the food and air icon counts from the progression maxima.
 * Each hook falls back to vanilla behaviour when progression is inactive.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import fr.ixrerix.sanctuary.client.ProgressionClient;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.gui.contextualbar.LocatorBar;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
public abstract class ProgressionHudMixin {
    /**
     * Created on first use and then kept for the life of this HUD, so every frame reuses one
     * locator bar.
     */
    @Unique
    private LocatorBar sanctuary$experience;

    @ModifyExpressionValue(
            method = "nextContextualInfoState",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/waypoints/ClientWaypointManager;hasWaypoints()Z"))
    private boolean sanctuary$keepExperience(boolean original) {
        // Reporting no waypoints while progression is active stops vanilla from switching the
        // contextual bar to the locator, which leaves the experience bar in place.
        return original && !ProgressionClient.active();
    }

    @Inject(method = "extractHotbarAndDecorations", at = @At("TAIL"))
    private void sanctuary$locatorOnExperience(
            GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker delta, CallbackInfo ci) {
        Minecraft minecraft = Minecraft.getInstance();
        // The locator is drawn only in the case the hook above suppressed: progression is active,
        // a player is present, and waypoints exist.
        if (!ProgressionClient.active() || minecraft.player == null
                || !minecraft.player.connection.getWaypointManager().hasWaypoints()) {
            return;
        }
        if (sanctuary$experience == null) {
            sanctuary$experience = new LocatorBar(minecraft);
        }
        sanctuary$experience.extractRenderState(graphics, delta);
    }

    @WrapOperation(
            method = "extractArmor",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/renderpearl/api/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V",
                    ordinal = 2))
    private static void sanctuary$noEmptyArmor(
            GuiGraphicsExtractor g,
            RenderPipeline pipeline,
            net.minecraft.resources.Identifier sprite,
            int x,
            int y,
            int width,
            int height,
            Operation<Void> original) {
        // Only the third blitSprite call in the armor method is wrapped; the other armor sprites
        // still draw.
        if (!ProgressionClient.active()) {
            original.call(g, pipeline, sprite, x, y, width, height);
        }
    }

    @ModifyConstant(method = "extractFood", constant = @Constant(intValue = 10))
    private int sanctuary$food(int vanilla) {
        // Every literal 10 in the food method is replaced, not just the icon count. With maxFood
        // 14, the value becomes 7, so each icon still stands for two points.
        return ProgressionClient.active() ? ProgressionClient.progress.maxFood() / 2 : vanilla;
    }

    @ModifyConstant(method = "extractAirBubbles", constant = @Constant(intValue = 10))
    private int sanctuary$air(int vanilla) {
        // Each bubble stands for 30 air, vanilla's 300 split over 10 bubbles; maxAir 450 gives 15
        // bubbles, and integer division drops any remainder.
        return ProgressionClient.active() ? ProgressionClient.progress.maxAir() / 30 : vanilla;
    }

    @ModifyConstant(method = "getCurrentAirSupplyBubble", constant = @Constant(intValue = 10))
    private static int sanctuary$scaleAir(int vanilla) {
        // This must give the same count as extractAirBubbles, or the bubble index computed here
        // would not line up with the drawn row.
        return ProgressionClient.active() ? ProgressionClient.progress.maxAir() / 30 : vanilla;
    }
}
