/*
 * After the server sends a player a chunk, this hook follows it with the wrench texture data for
 * that chunk, so the client gets the blocks first and their textures right after.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.multiblock.WrenchTextures;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.network.PlayerChunkSender;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerChunkSender.class)
public abstract class WrenchTextureSyncMixin {

    /**
     * RETURN runs after the chunk packet has been handed to the connection, so the texture data
     * can't arrive before the chunk it belongs to.
     */
    @Inject(method = "sendChunk", at = @At("RETURN"))
    private static void sanctuary$textures(ServerGamePacketListenerImpl connection, ServerLevel level,
            LevelChunk chunk, CallbackInfo ci) {
        // The player is read from the connection, which is the one the chunk went to.
        WrenchTextures.sendChunk(connection.player, chunk);
    }
}
