/*
 * Keeps four shader caches in step with the client level. A changed block marks its position
 * dirty, and a loaded or unloaded chunk marks the whole chunk column dirty in each system.
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.shader.Bloom;
import fr.ixrerix.sanctuary.client.shader.ColoredLights;
import fr.ixrerix.sanctuary.client.shader.PixelShadows;
import fr.ixrerix.sanctuary.client.shader.ProceduralPbr;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
abstract class PixelShadowLevelMixin {

    @Inject(method = "setBlocksDirty", at = @At("HEAD"))
    private void sanctuary$block(BlockPos pos, BlockState oldState, BlockState newState, CallbackInfo ci) {
        // The states are compared by reference; setting a block to the same state doesn't dirty
        // anything.
        if (oldState != newState) {
            PixelShadows.dirtyBlock(pos);
            ProceduralPbr.dirtyBlock(pos);
            Bloom.dirtyBlock(pos);
            ColoredLights.dirtyBlock(pos);
        }
    }

    /**
     * TAIL runs once the chunk is loaded, so rebuilt data can see its blocks.
     */
    @Inject(method = "onChunkLoaded", at = @At("TAIL"))
    private void sanctuary$loaded(ChunkPos chunk, CallbackInfo ci) {
        PixelShadows.dirtyChunk(chunk.x(), chunk.z());
        ProceduralPbr.dirtyChunk(chunk.x(), chunk.z());
        Bloom.dirtyChunk(chunk.x(), chunk.z());
        ColoredLights.dirtyChunk(chunk.x(), chunk.z());
    }

    /**
     * HEAD marks the chunk while it is still present, before the game removes it.
     */
    @Inject(method = "unload", at = @At("HEAD"))
    private void sanctuary$unload(LevelChunk chunk, CallbackInfo ci) {
        PixelShadows.dirtyChunk(chunk.getPos().x(), chunk.getPos().z());
        ProceduralPbr.dirtyChunk(chunk.getPos().x(), chunk.getPos().z());
        Bloom.dirtyChunk(chunk.getPos().x(), chunk.getPos().z());
        ColoredLights.dirtyChunk(chunk.getPos().x(), chunk.getPos().z());
    }
}
