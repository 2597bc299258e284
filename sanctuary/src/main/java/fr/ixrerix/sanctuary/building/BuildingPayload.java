/*
 * Custom network payload for a building gesture, carrying a gesture number, an active flag, an
 * origin position and a rank; the codec writes and reads these fields in one fixed order.
 */
package fr.ixrerix.sanctuary.building;

import fr.ixrerix.sanctuary.SanctuaryMod;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record BuildingPayload(int gesture, boolean active, BlockPos origin, int rank) implements CustomPacketPayload {
    public static final Type<BuildingPayload> TYPE = new Type<>(SanctuaryMod.id("building_control"));
    /**
     * Read order must match write order exactly: varint, boolean, position, varint.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BuildingPayload> CODEC = CustomPacketPayload.codec(
            (p, b) -> { b.writeVarInt(p.gesture); b.writeBoolean(p.active); b.writeBlockPos(p.origin); b.writeVarInt(p.rank); },
            b -> new BuildingPayload(b.readVarInt(), b.readBoolean(), b.readBlockPos(), b.readVarInt()));

    /**
     * Stores an immutable copy so a mutable position passed in cannot change afterwards; a null
     * origin throws here.
     */
    public BuildingPayload { origin = origin.immutable(); }

    @Override public Type<BuildingPayload> type() { return TYPE; }
}
