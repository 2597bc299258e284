// Stand-in for Minecraft's ServerboundTestInstanceBlockActionPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundTestInstanceBlockActionPacket {
    public net.minecraft.core.BlockPos pos() {
        // Always null here; the game returns the block position the packet carries.
        return null;
    }
}
