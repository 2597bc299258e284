/*
 * Keeps a client copy of per-block texture rotations sent by the server and applies them when
 * block models are meshed. Update payloads are applied on the client thread into a map from chunk
 * key to block position to turn count. That map is rebuilt and republished as an immutable copy on
 * each change, cleared on disconnect or level change, and pruned per chunk on unload. Every baked
 * block model is wrapped in Rotated, which looks up its position and shifts the emitted quads' UVs
 * by that many turns, and after each update the sections holding changed positions are marked
 * dirty so they are meshed again.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.multiblock.WrenchTextures.Entry;
import fr.ixrerix.sanctuary.multiblock.WrenchTextures.Update;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.model.loading.v1.ModelLoadingPlugin;
import net.fabricmc.fabric.api.client.model.loading.v1.wrapper.WrapperBlockStateModel;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableQuadView;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

public final class WrenchTextureModels {
    /**
     * Swapped, never mutated: writers build a new map and publish an immutable copy, so lookups
     * during meshing see either the old or the new snapshot in full.
     */
    private static volatile Map<Long, Map<BlockPos, Integer>> chunks = Map.of();

    private WrenchTextureModels() {
    }

    /**
     * Zero when the chunk or position has no entry, which Rotated treats as unrotated.
     */
    public static int rotation(BlockPos pos) {
        return chunks.getOrDefault(ChunkPos.pack(pos), Map.of()).getOrDefault(pos, 0);
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(Update.TYPE,
                (payload, context) -> context.client().execute(() -> apply(payload)));
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> chunks = Map.of());
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, world) -> chunks = Map.of());
        ClientChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            HashMap<Long, Map<BlockPos, Integer>> next = new HashMap<>(chunks);
            next.remove(chunk.getPos().pack());
            chunks = Map.copyOf(next);
        });
        ModelLoadingPlugin.register(context -> context.modifyBlockModelAfterBake()
                .register((model, bakeContext) -> new Rotated(model)));
    }

    private static void apply(Update payload) {
        var client = Minecraft.getInstance();
        // Updates for another dimension, or arriving with no level loaded, are dropped.
        if (client.level == null
                || !client.level.dimension().identifier().equals(payload.dimension())) {
            return;
        }
        long key = payload.chunk().pack();
        Map<BlockPos, Integer> old = chunks.getOrDefault(key, Map.of());
        HashSet<BlockPos> dirty = new HashSet<>();
        // With clear set, the chunk starts empty and every previously rotated position is marked
        // dirty so it is meshed again without rotation.
        HashMap<BlockPos, Integer> entries = payload.clear() ? new HashMap<>() : new HashMap<>(old);
        if (payload.clear()) {
            dirty.addAll(old.keySet());
        }
        for (Entry entry : payload.entries()) {
            // A zero rotation removes the entry and any other value stores it; the position is
            // marked dirty when the value returned by that call differs from the new rotation.
            Integer before = entry.rotation() == 0
                    ? entries.remove(entry.pos())
                    : entries.put(entry.pos(), entry.rotation());
            if (!Objects.equals(before, entry.rotation())) {
                dirty.add(entry.pos());
            }
        }
        HashMap<Long, Map<BlockPos, Integer>> next = new HashMap<>(chunks);
        // A chunk left with no rotations loses its key, so the outer map never holds empty inner
        // maps.
        if (entries.isEmpty()) {
            next.remove(key);
        } else {
            next.put(key, Map.copyOf(entries));
        }
        chunks = Map.copyOf(next);

        // Dirty positions are reduced to distinct sections first, so two changed blocks in one
        // 16×16×16 section cause one rebuild.
        HashSet<SectionPos> sections = new HashSet<>();
        for (BlockPos pos : dirty) {
            sections.add(SectionPos.of(pos));
        }
        for (SectionPos section : sections) {
            client.levelExtractor.setSectionDirty(section.x(), section.y(), section.z());
        }
    }

    /** Turns the quad's texture by shifting its UVs one vertex per turn. */
    static boolean rotate(MutableQuadView quad, int turns) {
        // Each turn moves every UV one vertex back: corners holding A, B, C, D become B, C, D, A,
        // and four turns restore the start. Returning true keeps the quad in the output.
        for (int turn = 0; turn < turns; turn++) {
            float u = quad.u(0);
            float v = quad.v(0);
            for (int vertex = 0; vertex < 3; vertex++) {
                quad.uv(vertex, quad.u(vertex + 1), quad.v(vertex + 1));
            }
            quad.uv(3, u, v);
        }
        return true;
    }

    /**
     * Pairs the wrapped geometry key with the turn count, so blocks with equal wrapped keys but
     * different rotations get unequal keys.
     */
    private record Geometry(Object original, int rotation) {
    }

    private static final class Rotated extends WrapperBlockStateModel {
        Rotated(BlockStateModel original) {
            super(original);
        }

        @Override
        public void emitQuads(QuadEmitter emitter, BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                              RandomSource random, Predicate<Direction> cullTest) {
            int turns = rotation(pos);
            // No transform is pushed for unrotated positions; otherwise the finally block pops it
            // even if the wrapped model throws, keeping the emitter's transform stack balanced.
            if (turns == 0) {
                wrapped.emitQuads(emitter, blockView, pos, state, random, cullTest);
                return;
            }
            emitter.pushTransform(quad -> rotate(quad, turns));
            try {
                wrapped.emitQuads(emitter, blockView, pos, state, random, cullTest);
            } finally {
                emitter.popTransform();
            }
        }

        @Override
        public Object createGeometryKey(BlockAndTintGetter blockView, BlockPos pos, BlockState state,
                                        RandomSource random) {
            Object key = wrapped.createGeometryKey(blockView, pos, state, random);
            int turns = rotation(pos);
            // A null wrapped key is passed through unchanged, as is any key at zero turns.
            return turns == 0 || key == null ? key : new Geometry(key, turns);
        }
    }
}
