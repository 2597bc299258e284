// Stand-in for Fabric's PlayerLookup: finds players; no players are online here.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Collection;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    /**
     * Always empty, unlike Fabric, which lists the players tracking the chunk.
     */
    public static Collection<ServerPlayer> tracking(ServerLevel level, ChunkPos pos) {
        return List.of();
    }
}
