/*
 * Forwards LevelExtractor's world-change events to the client shader helpers: a block change marks
 * that position dirty in four of them, a section change marks the section in two, and a full
 * reload releases all five.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.shader.Bloom;
import fr.ixrerix.sanctuary.client.shader.ColoredLights;
import fr.ixrerix.sanctuary.client.shader.PixelShadows;
import fr.ixrerix.sanctuary.client.shader.ProceduralPbr;
import fr.ixrerix.sanctuary.client.shader.ScreenSpaceGI;

import net.minecraft.client.renderer.extract.LevelExtractor;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelExtractor.class)
abstract class PixelShadowDirtyMixin {

    /**
     * Injected at HEAD, so the helpers hear of the change before the original method body runs;
     * the old state argument is ignored.
     */
    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void sanctuary$dirty(BlockPos blockPos, int oldBlockState, CallbackInfo ci) {
        PixelShadows.dirtyBlock(blockPos);
        ProceduralPbr.dirtyBlock(blockPos);
        Bloom.dirtyBlock(blockPos);
        ColoredLights.dirtyBlock(blockPos);
    }

    @Inject(method = "allChanged", at = @At("HEAD"))
    private void sanctuary$reload(CallbackInfo ci) {
        PixelShadows.release();
        ProceduralPbr.release();
        Bloom.release();
        ColoredLights.release();
        // ScreenSpaceGI gets no per-block or per-section notice here, so only this full reload
        // clears it.
        ScreenSpaceGI.release();
    }

    @Inject(method = "setSectionDirty", at = @At("HEAD"))
    private void sanctuary$pbrLight(int sectionX, int sectionY, int sectionZ, CallbackInfo ci) {
        // Section coordinates are passed through unchanged.
        ProceduralPbr.dirtySection(sectionX, sectionY, sectionZ);
        ColoredLights.dirtySection(sectionX, sectionY, sectionZ);
    }
}
