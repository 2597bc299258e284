/*
 * Defines the atlas network messages and their wire formats. A client Request names a view centre,
 * an altitude and operator mode under an integer token. A Response carries that token, status
 * flags and a batch of chunk colour tiles, at most BATCH of them. Both payloads check their fields
 * in the record constructor, so decoded and locally built messages pass the same checks.
 */
package fr.ixrerix.sanctuary.atlas;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class AtlasPayloads {
    public static final int SIDE = 64;
    public static final int PIXELS = 1024;
    /**
     * The most tiles a single Response may carry, checked on decode and again in the Response
     * constructor.
     */
    public static final int BATCH = 16;

    private AtlasPayloads() {
    }

    public record Request(int token, int centerX, int centerZ,
                          boolean operator, int altitude) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Request> TYPE =
                new CustomPacketPayload.Type<>(SanctuaryMod.id("atlas_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
                CustomPacketPayload.codec((payload, buffer) -> {
                    buffer.writeInt(payload.token);
                    buffer.writeInt(payload.centerX);
                    buffer.writeInt(payload.centerZ);
                    buffer.writeBoolean(payload.operator);
                    buffer.writeVarInt(payload.altitude);
                }, buffer -> new Request(buffer.readInt(), buffer.readInt(), buffer.readInt(),
                        buffer.readBoolean(), buffer.readVarInt()));

        /** Request for the 640 stratum. */
        public Request(int token, int centerX, int centerZ, boolean operator) {
            this(token, centerX, centerZ, operator, AtlasAltitude.SURFACE);
        }

        public Request {
            // The key object is thrown away; it is built only so its constructor checks the centre
            // coordinates before the record exists.
            new AtlasStore.Key(centerX, centerZ);
            AtlasAltitude.validate(altitude);
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    public record Response(int token, boolean reset, boolean done, boolean canOperate, boolean operator,
                           String status, List<AtlasStore.Tile> tiles) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Response> TYPE =
                new CustomPacketPayload.Type<>(SanctuaryMod.id("atlas_response"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC =
                CustomPacketPayload.codec((payload, buffer) -> {
                    buffer.writeInt(payload.token);
                    buffer.writeBoolean(payload.reset);
                    buffer.writeBoolean(payload.done);
                    buffer.writeBoolean(payload.canOperate);
                    buffer.writeBoolean(payload.operator);
                    // The status string is limited to 32 characters on both write and read.
                    buffer.writeUtf(payload.status, 32);
                    buffer.writeVarInt(payload.tiles.size());
                    for (AtlasStore.Tile tile : payload.tiles) {
                        buffer.writeInt(tile.x());
                        buffer.writeInt(tile.z());
                        buffer.writeByteArray(tile.colors());
                    }
                }, buffer -> {
                    int token = buffer.readInt();
                    boolean reset = buffer.readBoolean();
                    boolean done = buffer.readBoolean();
                    boolean canOperate = buffer.readBoolean();
                    boolean operator = buffer.readBoolean();
                    String status = buffer.readUtf(32);
                    int count = buffer.readVarInt();
                    // The count is checked before any tile is read, so a bad or huge count fails
                    // at once instead of reading far into the buffer.
                    if (count < 0 || count > BATCH) {
                        throw new IllegalArgumentException("Atlas batch size");
                    }
                    var tiles = new ArrayList<AtlasStore.Tile>();
                    for (int index = 0; index < count; index++) {
                        // Each colour array is read with a 256-byte cap, one byte per column of a
                        // 16×16 chunk.
                        tiles.add(new AtlasStore.Tile(buffer.readInt(), buffer.readInt(), buffer.readByteArray(256)));
                    }
                    return new Response(token, reset, done, canOperate, operator, status, tiles);
                });

        public Response {
            if (tiles.size() > BATCH) {
                throw new IllegalArgumentException("Atlas batch size");
            }
            // The tile list is stored as an immutable copy, so later changes to the caller's list
            // do not reach the payload.
            tiles = List.copyOf(tiles);
        }

        @Override
        public Type<Response> type() {
            return TYPE;
        }
    }
}
