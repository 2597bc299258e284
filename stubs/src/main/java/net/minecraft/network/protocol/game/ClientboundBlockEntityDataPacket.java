// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: only what Sanctuary calls.
package net.minecraft.network.protocol.game;

/**
 * Keeps only the position, not the block entity's type or data.
 */
public class ClientboundBlockEntityDataPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final net.minecraft.core.BlockPos pos;

    private ClientboundBlockEntityDataPacket(net.minecraft.core.BlockPos pos) {
        this.pos = pos;
    }

    public static ClientboundBlockEntityDataPacket create(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos());
    }
}
