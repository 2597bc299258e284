/*
 * Sends FourneauAppearance data for a chunk's position each time a chunk packet is sent to a
 * player.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.multiblock.FourneauAppearance;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerChunkSender.class)
public abstract class FourneauChunkSyncMixin {
    /**
     * Runs at RETURN, so the appearance data goes out after the chunk packet and not before it.
     */
    @Inject(method = "sendChunk", at = @At("RETURN"))
    private static void sanctuary$facades(ServerGamePacketListenerImpl connection, ServerLevel level, LevelChunk chunk, CallbackInfo ci) {
        FourneauAppearance.sendChunk(connection.player, chunk.getPos());
    }
}
