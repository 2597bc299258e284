// Stand-in for Minecraft's ServerboundSetTestBlockPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundSetTestBlockPacket {
    public net.minecraft.core.BlockPos position() {
        // Always null here; the game returns the block position the packet carries.
        return null;
    }
}
