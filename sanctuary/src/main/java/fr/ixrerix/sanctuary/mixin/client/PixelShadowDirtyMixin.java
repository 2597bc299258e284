/*
 * Marks the render caches as stale when the game's level extractor reports changes. A single block
 * change reaches natural water and four shader systems. A full reload releases five shader systems
 * but not natural water. A dirty section reaches only PBR and coloured lights. Each hook runs at
 * HEAD, before the game handles the change itself.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.shader.Bloom;
import fr.ixrerix.sanctuary.client.shader.ColoredLights;
import fr.ixrerix.sanctuary.client.shader.NaturalWater;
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
     * Natural water is marked here only, not in the client level hooks.
     */
    @Inject(method = "blockChanged", at = @At("HEAD"))
    private void sanctuary$dirty(BlockPos pos, int flags, CallbackInfo ci) {
        NaturalWater.dirty(pos);
        PixelShadows.dirtyBlock(pos);
        ProceduralPbr.dirtyBlock(pos);
        Bloom.dirtyBlock(pos);
        ColoredLights.dirtyBlock(pos);
    }

    /**
     * Release frees what each system holds, so a full reload makes them start again.
     */
    @Inject(method = "allChanged", at = @At("HEAD"))
    private void sanctuary$reload(CallbackInfo ci) {
        PixelShadows.release();
        ProceduralPbr.release();
        Bloom.release();
        ColoredLights.release();
        ScreenSpaceGI.release();
    }

    /**
     * Section-level dirtiness reaches only the two systems that keep per-section light data.
     */
    @Inject(method = "setSectionDirty", at = @At("HEAD"))
    private void sanctuary$pbrLight(int sectionX, int sectionY, int sectionZ, CallbackInfo ci) {
        ProceduralPbr.dirtySection(sectionX, sectionY, sectionZ);
        ColoredLights.dirtySection(sectionX, sectionY, sectionZ);
    }
}
