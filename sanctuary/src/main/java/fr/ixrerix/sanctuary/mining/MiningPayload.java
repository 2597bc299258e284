/*
 * Carries a gesture number, whether the button is held, the origin block and the requested rank
 * from client to server. The codec writes them as varint, boolean, block position and varint, and
 * reads them back in that same order.
 */
package fr.ixrerix.sanctuary.mining;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Client-reported current mouse state for a server-owned mining operation. */
public record MiningPayload(int gesture, boolean active, BlockPos origin, int rank) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<MiningPayload> TYPE =
            new CustomPacketPayload.Type<>(SanctuaryMod.id("mining_control"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MiningPayload> CODEC = CustomPacketPayload.codec(
            (p, b) -> { b.writeVarInt(p.gesture); b.writeBoolean(p.active);
                b.writeBlockPos(p.origin); b.writeVarInt(p.rank); },
            b -> new MiningPayload(b.readVarInt(), b.readBoolean(), b.readBlockPos(), b.readVarInt()));

    /**
     * Stores an immutable position, so later changes to a mutable position passed in cannot alter
     * the payload; a null origin throws here.
     */
    public MiningPayload { origin = origin.immutable(); }

    @Override
    public CustomPacketPayload.Type<MiningPayload> type() { return TYPE; }
}
