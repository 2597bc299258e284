/*
 * Carries a batch of star markers to the client, each a position seed and a star count, together
 * with the server time and a reset flag. On the wire each marker takes a long plus one byte after
 * a varint count. The constructor enforces the same bounds when building and when decoding.
 */
package fr.ixrerix.sanctuary.stars;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record StarPayload(boolean reset, long serverMillis, List<Marker> markers)
        implements CustomPacketPayload {
    public static final int BATCH = 2048;
    public static final Type<StarPayload> TYPE = new Type<>(SanctuaryMod.id("sky_memories_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StarPayload> CODEC = StreamCodec.of(
            (b, p) -> {
                b.writeBoolean(p.reset);
                b.writeLong(p.serverMillis);
                b.writeVarInt(p.markers.size());
                for (Marker m : p.markers) {
                    b.writeLong(m.seed);
                    b.writeByte(m.stars);
                }
            },
            b -> {
                boolean reset = b.readBoolean();
                long time = b.readLong();
                int count = b.readVarInt();
                // The count is checked before the list is allocated, so a huge or negative value
                // fails at once instead of reserving memory.
                if (count < 0 || count > BATCH) throw new IllegalArgumentException("Stellar packet size");
                ArrayList<Marker> markers = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    markers.add(new Marker(b.readLong(), b.readUnsignedByte()));
                }
                return new StarPayload(reset, time, markers);
            });

    public StarPayload {
        // List.copyOf makes an unmodifiable copy and throws on null markers. The 1-to-5 star check
        // keeps each count within the single byte the codec writes.
        markers = List.copyOf(markers);
        if (markers.size() > BATCH || markers.stream().anyMatch(m -> m.stars() < 1 || m.stars() > 5)) {
            throw new IllegalArgumentException("Stellar packet bounds");
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public record Marker(long seed, int stars) {}
}
