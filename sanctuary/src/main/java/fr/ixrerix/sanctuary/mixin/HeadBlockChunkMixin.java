/*
 * Catches block entities that are being placed into a chunk during a HeadBlockService session and
 * keeps them on the session instead.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.cosmetics.HeadBlockService;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LevelChunk.class)
public abstract class HeadBlockChunkMixin {
    @Inject(method = "setBlockEntity", at = @At("HEAD"), cancellable = true)
    private void sanctuary$keepVirtual(BlockEntity entity, CallbackInfo ci) {
        HeadBlockService.Session s = HeadBlockService.current();
        // Vanilla runs when no session is active, when the chunk belongs to another level, or when
        // the position lies outside the session.
        if (s == null || ((LevelChunk) (Object) this).getLevel() != s.level() || !s.contains(entity.getBlockPos())) return;
        // The entity is stored on the session and bound to its level, and the chunk insert is
        // cancelled, so the chunk never holds it.
        s.entity = entity;
        entity.setLevel(s.level());
        ci.cancel();
    }
}
