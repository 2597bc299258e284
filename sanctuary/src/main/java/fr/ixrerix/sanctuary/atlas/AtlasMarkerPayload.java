/*
 * Network payload carrying a token and up to 528 atlas markers. Each marker is written field by
 * field, with the nullable y sent as a presence flag followed by its value. The decoder rebuilds
 * every entry through AtlasMarker's constructor, so decoded markers go through the same validation
 * as markers built locally.
 */
package fr.ixrerix.sanctuary.atlas;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AtlasMarkerPayload(int token, List<AtlasMarker> markers) implements CustomPacketPayload {
    public static final int LIMIT = 528;
    public static final Type<AtlasMarkerPayload> TYPE = new Type<>(SanctuaryMod.id("atlas_markers_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AtlasMarkerPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> {
                buffer.writeInt(payload.token);
                buffer.writeVarInt(payload.markers.size());
                for (AtlasMarker marker : payload.markers) {
                    buffer.writeUtf(marker.id(), 200);
                    buffer.writeInt(marker.x());
                    // The boolean flag lets a null y survive the round trip; the decoder reads the
                    // int only when the flag is true.
                    buffer.writeBoolean(marker.y() != null);
                    if (marker.y() != null) buffer.writeInt(marker.y());
                    buffer.writeInt(marker.z());
                    buffer.writeUtf(marker.kind(), 16);
                    buffer.writeUtf(marker.sprite(), 160);
                    buffer.writeUtf(marker.name(), 96);
                }
            },
            buffer -> {
                int token = buffer.readInt();
                int count = buffer.readVarInt();
                // The count is checked before the loop, so an out-of-range value fails before any
                // marker is read.
                if (count < 0 || count > LIMIT) throw new IllegalArgumentException("Marker batch");
                ArrayList<AtlasMarker> items = new ArrayList<>();
                // Java evaluates arguments left to right, so the buffer is read in the same order
                // the encoder wrote it: id, x, flag and optional y, z, kind, sprite, name.
                for (int i = 0; i < count; i++) items.add(new AtlasMarker(buffer.readUtf(200), buffer.readInt(),
                        buffer.readBoolean() ? buffer.readInt() : null, buffer.readInt(), buffer.readUtf(16),
                        buffer.readUtf(160), buffer.readUtf(96)));
                return new AtlasMarkerPayload(token, items);
            });

    public AtlasMarkerPayload {
        if (markers.size() > LIMIT) throw new IllegalArgumentException("Marker batch");
        // Stores an unmodifiable copy so later changes to the caller's list do not affect the
        // payload.
        markers = List.copyOf(markers);
    }

    @Override public Type<AtlasMarkerPayload> type() { return TYPE; }
}
