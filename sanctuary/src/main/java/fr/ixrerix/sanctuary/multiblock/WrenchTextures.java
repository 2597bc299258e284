/*
 * Stores a visual rotation of 1 to 3 per block in a persistent chunk attachment, keyed by the
 * block position's packed long written as a decimal string, and mirrors it to clients with a
 * custom payload. turn and forget both go through set, which rebuilds an immutable copy of the
 * map, drops the attachment once it is empty, marks the chunk unsaved and sends a one-entry update
 * to every player tracking the chunk. sendChunk sends one player a chunk's whole state in batches
 * of at most 1024, and only the first batch is flagged clear. register adds the clientbound
 * payload type that every send relies on.
 */
package fr.ixrerix.sanctuary.multiblock;

import com.mojang.serialization.Codec;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

/** Chunk-attached visual rotations; block states and block-entity data never change. */
public final class WrenchTextures {
    /**
     * Zero is never stored, because set removes the key instead; decoding any value outside 1 to 3
     * fails. The xmap turns each decoded map into an immutable copy, so the stored value must be
     * copied before it is edited.
     */
    public static final AttachmentType<Map<String, Integer>> ROTATIONS =
        AttachmentRegistry.createPersistent(
            SanctuaryMod.id("wrench_textures_v1"),
            Codec.unboundedMap(Codec.STRING, Codec.intRange(1, 3)).xmap(Map::copyOf, map -> map));

    /**
     * set sends a rotation of 0 when a position's key has been removed.
     */
    public record Entry(BlockPos pos, int rotation) {}

    /**
     * clear is true only on the first packet of a full-chunk send from sendChunk; single-block
     * changes from set always pass false.
     */
    public record Update(
        Identifier dimension, ChunkPos chunk, boolean clear, List<Entry> entries) implements CustomPacketPayload {
        public static final Type<Update> TYPE = new Type<>(SanctuaryMod.id("wrench_textures_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Update> CODEC = StreamCodec.of((b, p) -> {
            b.writeIdentifier(p.dimension);
            b.writeChunkPos(p.chunk);
            b.writeBoolean(p.clear);
            b.writeVarInt(p.entries.size());
            for (Entry entry : p.entries) {
                b.writeBlockPos(entry.pos);
                b.writeByte(entry.rotation);
            }
        }, b -> {
            Identifier dimension = b.readIdentifier();
            ChunkPos chunk = b.readChunkPos();
            boolean clear = b.readBoolean();
            int n = b.readVarInt();
            // The count is checked before the list is allocated, so a huge varint cannot force a
            // large allocation.
            if (n < 0 || n > 1024) throw new IllegalArgumentException("Texture batch size");
            List<Entry> entries = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                BlockPos pos = b.readBlockPos();
                // The byte is read unsigned (0 to 255), so anything above 3 is rejected, as is any
                // position that does not pack to the declared chunk.
                int rotation = b.readUnsignedByte();
                if (rotation > 3 || ChunkPos.pack(pos) != chunk.pack())
                    throw new IllegalArgumentException("Invalid texture entry");
                entries.add(new Entry(pos, rotation));
            }
            return new Update(dimension, chunk, clear, entries);
        });

        public Update {
            // List.copyOf takes an unmodifiable snapshot, which lets sendChunk clear and reuse its
            // batch list after building a packet.
            entries = List.copyOf(entries);
            // This mirrors the decoder's limit, so no packet is built that the reader would
            // reject.
            if (entries.size() > 1024) throw new IllegalArgumentException("Texture batch too large");
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Update.TYPE, Update.CODEC);
    }

    public static int rotation(LevelChunk chunk, BlockPos pos) {
        Map<String, Integer> map = chunk.getAttached(ROTATIONS);
        // A chunk with no attachment, or a position with no key, reads as rotation 0.
        return map == null ? 0 : map.getOrDefault(Long.toString(pos.asLong()), 0);
    }

    public static void turn(ServerLevel level, BlockPos pos, int delta) {
        LevelChunk chunk = level.getChunkAt(pos);
        set(chunk, pos, Math.floorMod(rotation(chunk, pos) + delta, 4));
    }

    public static void forget(LevelChunk chunk, BlockPos pos) {
        // Positions that are already at 0 cause no write and no packet.
        if (rotation(chunk, pos) != 0) set(chunk, pos, 0);
    }

    private static void set(LevelChunk chunk, BlockPos pos, int value) {
        // Client-side chunks are left untouched.
        if (!(chunk.getLevel() instanceof ServerLevel level)) return;
        Map<String, Integer> old = chunk.getAttached(ROTATIONS);
        HashMap<String, Integer> next = old == null ? new HashMap<>() : new HashMap<>(old);
        if (value == 0) next.remove(Long.toString(pos.asLong()));
        else next.put(Long.toString(pos.asLong()), value);
        // An empty map removes the attachment, so no empty data is saved with the chunk.
        if (next.isEmpty()) chunk.removeAttached(ROTATIONS);
        else chunk.setAttached(ROTATIONS, Map.copyOf(next));
        chunk.markUnsaved();
        // pos.immutable() keeps the entry stable in case the caller passes a mutable position.
        Update packet = new Update(
            level.dimension().identifier(), chunk.getPos(), false, List.of(new Entry(pos.immutable(), value)));
        for (ServerPlayer player : PlayerLookup.tracking(level, chunk.getPos())) send(player, packet);
    }

    public static void sendChunk(ServerPlayer player, LevelChunk chunk) {
        Map<String, Integer> entries = chunk.getAttached(ROTATIONS);
        List<Entry> batch = new ArrayList<>(1024);
        boolean clear = true;
        // Keys that fail to parse, positions outside this chunk and air blocks are skipped for
        // sending but stay stored.
        if (entries != null) for (Map.Entry<String, Integer> entry : entries.entrySet()) {
            BlockPos pos;
            try {
                pos = BlockPos.of(Long.parseLong(entry.getKey()));
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (ChunkPos.pack(pos) != chunk.getPos().pack() || chunk.getBlockState(pos).isAir()) continue;
            batch.add(new Entry(pos, entry.getValue()));
            // Batches are flushed at 1024, the decoder's limit; every later batch has clear set to
            // false.
            if (batch.size() == 1024) {
                send(player, new Update(player.level().dimension().identifier(), chunk.getPos(), clear, batch));
                clear = false;
                batch.clear();
            }
        }
        // A chunk with no entries still gets one empty packet with clear true. With exactly 1024
        // entries, one full packet is sent and no trailing empty one.
        if (clear || !batch.isEmpty())
            send(player, new Update(player.level().dimension().identifier(), chunk.getPos(), clear, batch));
    }

    private static void send(ServerPlayer p, Update packet) {
        // Players whose client cannot receive this payload type are skipped.
        if (ServerPlayNetworking.canSend(p, Update.TYPE)) ServerPlayNetworking.send(p, packet);
    }

    private WrenchTextures() {}
}
