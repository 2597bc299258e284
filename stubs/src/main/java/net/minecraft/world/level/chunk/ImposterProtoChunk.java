// Stand-in for Minecraft's ImposterProtoChunk: only what Sanctuary calls.
package net.minecraft.world.level.chunk;

public class ImposterProtoChunk extends net.minecraft.world.level.chunk.ProtoChunk {

    /**
     * Null here, where Minecraft returns the wrapped chunk.
     */
    public net.minecraft.world.level.chunk.LevelChunk getWrapped() {
        return null;
    }
}
