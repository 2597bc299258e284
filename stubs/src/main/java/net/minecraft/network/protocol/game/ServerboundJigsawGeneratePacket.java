// Stand-in for Minecraft's ServerboundJigsawGeneratePacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundJigsawGeneratePacket {
    public net.minecraft.core.BlockPos getPos() {
        // Always null here; the game returns the block position the packet carries.
        return null;
    }
}
