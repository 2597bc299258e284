// Stand-in for Minecraft's WorldGenContext: only what Sanctuary calls.
package net.minecraft.world.level.chunk.status;

public class WorldGenContext {
    public net.minecraft.server.level.ServerLevel level() {
        return null;
    }
}
