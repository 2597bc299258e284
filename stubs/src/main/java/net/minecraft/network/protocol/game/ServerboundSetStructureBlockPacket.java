// Stand-in for Minecraft's ServerboundSetStructureBlockPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

public class ServerboundSetStructureBlockPacket {
    public net.minecraft.core.BlockPos getPos() {
        // Always null here; the game returns the block position the packet carries.
        return null;
    }
}
