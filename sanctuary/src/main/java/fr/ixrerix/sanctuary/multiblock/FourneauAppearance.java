/*
 * Tells clients which chunks hold furnace-based or barrel-based multiblock machines. Each message
 * names the dimension, one chunk, the machine origin and facing, and an action, so a machine
 * spanning several chunks gets one message per chunk. sendChunk clears a chunk for one player,
 * then sends PUT for every machine touching it. changed pushes PUT or REMOVE to every player
 * tracking any chunk of the machine. Furnace machines use the Update channel and the others are
 * wrapped in CaskUpdate on a second channel; players whose client lacks that channel are skipped.
 */
package fr.ixrerix.sanctuary.multiblock;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

public final class FourneauAppearance {
    public record Update(Identifier dimension, ChunkPos chunk, BlockPos origin, Direction facing, Action action) implements CustomPacketPayload {
        public static final Type<Update> TYPE = new Type<>(SanctuaryMod.id("fourneau_appearance_v1"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Update> CODEC = StreamCodec.of(
                (buf, u) -> {
                    buf.writeIdentifier(u.dimension);
                    buf.writeChunkPos(u.chunk);
                    buf.writeBlockPos(u.origin);
                    // writeEnum writes the ordinal, so reordering Direction or Action would change
                    // what the client decodes.
                    buf.writeEnum(u.facing);
                    buf.writeEnum(u.action);
                },
                buf -> new Update(buf.readIdentifier(), buf.readChunkPos(), buf.readBlockPos(), buf.readEnum(Direction.class), buf.readEnum(Action.class))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Encoded by ordinal; new constants must go at the end to keep the wire format.
     */
    public enum Action { CLEAR_CHUNK, PUT, REMOVE }

    public record CaskUpdate(Update view) implements CustomPacketPayload {
        public static final Type<CaskUpdate> TYPE = new Type<>(SanctuaryMod.id("fut_appearance_v1"));
        /**
         * Same wire layout as Update, sent under a different type id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CaskUpdate> CODEC = Update.CODEC.map(CaskUpdate::new, CaskUpdate::view);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(Update.TYPE, Update.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(CaskUpdate.TYPE, CaskUpdate.CODEC);
    }

    /**
     * The set removes duplicates, so a machine lying inside one chunk yields a single entry.
     */
    public static Set<ChunkPos> chunks(MultiblockData.Machine m) {
        HashSet<ChunkPos> chunks = new HashSet<>();
        for (BlockPos p : m.members()) chunks.add(ChunkPos.containing(p));
        return chunks;
    }

    public static void sendChunk(ServerPlayer p, ChunkPos chunk) {
        // The clear always goes over the furnace channel and precedes the PUTs, so the client can
        // drop what it had for that chunk first.
        send(p, new Update(p.level().dimension().identifier(), chunk, BlockPos.ZERO, Direction.NORTH, Action.CLEAR_CHUNK), true);
        // Scans every machine of the level and recomputes each one's chunk set.
        for (MultiblockData.Machine m : MultiblockData.get(p.level()).all()) {
            if (chunks(m).contains(chunk)) send(p, update(p.level(), chunk, m, Action.PUT), m.furnace());
        }
    }

    public static void changed(ServerLevel level, MultiblockData.Machine m, boolean present) {
        // A player tracking two chunks of the machine receives two messages, one per chunk.
        for (ChunkPos chunk : chunks(m))
            for (ServerPlayer p : PlayerLookup.tracking(level, chunk))
                send(p, update(level, chunk, m, present ? Action.PUT : Action.REMOVE), m.furnace());
    }

    private static Update update(ServerLevel level, ChunkPos chunk, MultiblockData.Machine m, Action action) {
        return new Update(level.dimension().identifier(), chunk, m.origin(), m.facing(), action);
    }

    private static void send(ServerPlayer p, Update u, boolean furnace) {
        if (furnace) {
            // Sending is skipped silently when the client cannot receive the type.
            if (ServerPlayNetworking.canSend(p, Update.TYPE)) ServerPlayNetworking.send(p, u);
        } else if (ServerPlayNetworking.canSend(p, CaskUpdate.TYPE)) ServerPlayNetworking.send(p, new CaskUpdate(u));
    }

    private FourneauAppearance() {}
}
