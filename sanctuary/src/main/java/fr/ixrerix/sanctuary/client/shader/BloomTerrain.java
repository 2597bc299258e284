/*
 * Keeps, for each visible 16x16x16 section, a GPU vertex buffer holding the quads that should
 * bloom, built on the client without regard to lighting. update() tracks visible sections each
 * call and evicts those unseen for a while. It spends about 3 ms per call building dirty sections
 * nearest the camera, and resumes a partly built section on the next call. advance() walks a
 * section's blocks, asks BloomMaterials for mask tiles and writes vertices that carry both the
 * block atlas UV and the mask UV, while fluid() adds boxes for light-emitting liquids. dirty() and
 * dirtyChunk() discard built data around changes, and close() drops everything when the level or
 * model set changes.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

/** Client-private, lighting-independent tile-emitter cache. */
final class BloomTerrain implements AutoCloseable {
    static final VertexFormat FORMAT = VertexFormat.builder(0)
            .addAttribute("Position", GpuFormat.RGB32_FLOAT)
            .addAttribute("Color", GpuFormat.RGBA8_UNORM)
            .addAttribute("UV0", GpuFormat.RG32_FLOAT)
            .addAttribute("UV3", GpuFormat.RG32_FLOAT)
            .build();

    /**
     * Cap on vertex bytes held across all sections; a finished mesh that would pass it is dropped,
     * leaving that section clean with no entry until it is dirtied again.
     */
    private static final long MAX_BYTES = 32L * 1024 * 1024;

    /**
     * A finished section mesh: vertices are relative to origin, and indices is the quad index
     * count to draw.
     */
    record Entry(BlockPos origin, GpuBuffer vertices, int indices) {}

    /**
     * One tracked section: storage is compared by identity to spot a reloaded chunk, seen is the
     * game time it was last visible, and dirty means its mesh must be rebuilt.
     */
    private static final class Section {
        final long key;
        final BlockPos origin;
        final LevelChunkSection storage;
        long seen;
        boolean dirty = true;
        Entry entry;
        Section(long key, BlockPos origin, LevelChunkSection storage) {
            this.key = key;
            this.origin = origin;
            this.storage = storage;
        }
    }

    /**
     * An in-progress mesh for one section; cursor is the next block index from 0 to 4096, so a
     * build can stop at the time budget and resume later.
     */
    private static final class Build implements AutoCloseable {
        final Section section;
        final ByteBufferBuilder buffer = new ByteBufferBuilder(64 * 1024);
        final BufferBuilder out = new BufferBuilder(buffer, PrimitiveTopology.QUADS, FORMAT);
        int cursor, quads;
        boolean overflow;
        Build(Section section) { this.section = section; }
        @Override public void close() { buffer.close(); }
    }

    private final Map<Long, Section> sections = new HashMap<>();
    final BloomMaterials materials = new BloomMaterials();
    private Build building;
    private long bytes;
    private Object models;
    private Object level;
    private List<Section> visible = List.of();

    /**
     * Needs a loaded level. Returns the entries of this call's visible sections that have a built
     * mesh.
     */
    List<Entry> update() {
        Minecraft mc = Minecraft.getInstance();
        BlockStateModelSet current = mc.getModelManager().getBlockStateModelSet();
        // Identity comparison: a new model set or level invalidates every buffer and mask tile.
        if (models != current || level != mc.level) {
            close();
            models = current;
            level = mc.level;
        }
        long frame = mc.level.getGameTime();
        ArrayList<Section> active = new ArrayList<>();
        for (SectionRenderDispatcher.RenderSection render : mc.levelRenderer.visibleSections()) {
            long key = render.getSectionNode();
            BlockPos pos = render.getRenderOrigin();
            // Passing false never loads chunks here, so unloaded columns are skipped.
            LevelChunk chunk = mc.level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL, false);
            if (chunk == null) continue;
            LevelChunkSection storage = chunk.getSection(mc.level.getSectionIndex(pos.getY()));
            Section section = sections.get(key);
            if (section == null || section.storage != storage) {
                if (section != null) remove(section);
                section = new Section(key, pos.immutable(), storage);
                sections.put(key, section);
            }
            section.seen = frame;
            active.add(section);
        }
        visible = active;
        for (var iterator = sections.values().iterator(); iterator.hasNext();) {
            Section section = iterator.next();
            // Sections not visible for more than 40 game ticks free their buffers and are
            // forgotten.
            if (frame - section.seen > 40) {
                remove(section);
                iterator.remove();
            }
        }

        Vec3 camera = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.pos;
        // At most 3 ms and 4 build starts per call; a build carried over from the last call counts
        // as one start, leaving room for 3 new ones. A section with no candidate block also uses
        // up a start.
        long deadline = System.nanoTime() + 3_000_000L;
        int started = building == null ? 0 : 1;
        while (System.nanoTime() < deadline) {
            if (building == null) {
                if (started++ >= 4) break;
                Section next = active.stream()
                        .filter(section -> section.dirty)
                        .min(Comparator.comparingDouble(section -> section.origin.distToCenterSqr(camera)))
                        .orElse(null);
                if (next == null) break;
                if (!next.storage.maybeHas(materials::candidate)) {
                    next.dirty = false;
                    continue;
                }
                building = new Build(next);
            }
            // false means the deadline hit mid-section; building is kept and resumed next call.
            if (!advance(building, deadline)) break;
            Build done = building;
            building = null;
            try (Build ignored = done) {
                done.section.dirty = false;
                // Empty and overflowing builds leave the section clean with no entry.
                if (done.quads <= 0 || done.overflow) continue;
                try (MeshData mesh = done.out.buildOrThrow()) {
                    long size = mesh.vertexBuffer().remaining();
                    if (bytes + size > MAX_BYTES) continue;
                    GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Sanctuary bloom emitters",
                            40,
                            mesh.vertexBuffer());
                    int count = mesh.drawState().indexCount();
                    // Makes sure the shared quad index buffer covers this mesh.
                    RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).getBuffer(count);
                    done.section.entry = new Entry(done.section.origin, buffer, count);
                    bytes += buffer.size();
                }
            }
        }
        return active.stream().map(section -> section.entry).filter(Objects::nonNull).toList();
    }

    /**
     * Appends quads for blocks from build.cursor onward. Returns true when the section is finished
     * or overflowed and false when the deadline stopped it early. The deadline is checked only
     * every 32 blocks, so a call can run slightly past it.
     */
    private boolean advance(Build build, long deadline) {
        Minecraft mc = Minecraft.getInstance();
        BlockStateModelSet models = mc.getModelManager().getBlockStateModelSet();
        ArrayList<BlockStateModelPart> parts = new ArrayList<>();
        RandomSource random = RandomSource.create();
        while (build.cursor < 4096) {
            int i = build.cursor++;
            // Index order is x fastest, then z, then y: i = 300 gives x 12, z 2, y 1.
            int x = i & 15, z = i >> 4 & 15, y = i >> 8;
            BlockState state = build.section.storage.getBlockState(x, y, z);
            if (!materials.candidate(state)) { if ((build.cursor & 31) == 0 && System.nanoTime() >= deadline) return build.cursor == 4096; continue; }
            BlockPos pos = build.section.origin.offset(x, y, z);
            boolean ore = materials.ore(state);
            parts.clear();
            // Seeding with the state's positional seed picks the same model variant the world
            // renders.
            random.setSeed(state.getSeed(pos));
            if (!state.liquid()) models.get(state).collectParts(random, parts);
            List<BlockTintSource> tintSources = mc.getBlockColors().getTintSources(state);
            Vec3 offset = state.getOffset(pos);
            for (BlockStateModelPart part : parts) {
                // Index 6 stands for the quads that are never culled.
                for (int f = 0; f < 7; f++) {
                    Direction face = f == 6 ? null : Direction.values()[f];
                    // Faces hidden by a solid neighbour are skipped; that neighbour may lie in
                    // another section, which is why dirty() also touches adjacent sections.
                    if (face != null && mc.level.getBlockState(pos.relative(face)).isSolidRender()) continue;
                    for (BakedQuad quad : part.getQuads(face)) {
                        BakedQuad.MaterialInfo material = quad.materialInfo();
                        TextureAtlasSprite sprite = material.sprite();
                        if (!sprite.atlasLocation().equals(TextureAtlas.LOCATION_BLOCKS)) continue;
                        BloomMaterials.Slot slot = materials.slot(sprite, ore,
                                material.lightEmission() > 0 || state.emissiveRendering() || sprite.isAnimated());
                        if (slot.empty()) continue;
                        // Past 16384 quads the build is flagged and later discarded whole.
                        if (build.quads >= 16384) { build.overflow = true; return true; }
                        int tint = 0xFFFFFF, index = material.tintIndex();
                        if (index >= 0 && index < tintSources.size()) tint = tintSources.get(index).colorInWorld(state, mc.level, pos) & 0xFFFFFF;
                        // Ore alpha scales from 0 to 120 with light, so an ore emitting no light
                        // gets alpha 0; other emitters go from 128 at light 0 to 255 at light 15.
                        int light = state.emissiveRendering() ? 15 : Math.max(state.getLightEmission(), material.lightEmission());
                        int alpha = ore ? Math.round(light / 15f * 120f) : 128 + Math.round(light / 15f * 127);
                        int color = alpha << 24 | tint;
                        for (int v = 0; v < 4; v++) {
                            Vector3fc p = quad.position(v);
                            float u = UVPair.unpackU(quad.packedUV(v));
                            float vCoord = UVPair.unpackV(quad.packedUV(v));
                            // Position of this corner inside the sprite, 0..1, which the slot
                            // remaps into its mask tile.
                            float localU = (u - sprite.getU0()) / (sprite.getU1() - sprite.getU0());
                            float localV = (vCoord - sprite.getV0()) / (sprite.getV1() - sprite.getV0());
                            build.out.addVertex(x + p.x() + (float) offset.x, y + p.y() + (float) offset.y, z + p.z() + (float) offset.z)
                                    .setColor(color).setUv(u, vCoord).setUv3(slot.u(localU), slot.v(localV));
                        }
                        build.quads++;
                    }
                }
            }
            if (state.liquid() && state.getLightEmission() > 0) fluid(build, pos, x, y, z, state.getFluidState().getHeight(mc.level, pos));
            if ((build.cursor & 31) == 0 && System.nanoTime() >= deadline) return build.cursor == 4096;
        }
        return true;
    }

    /**
     * Adds a box for an emitting liquid using the lava_still sprite whatever the fluid: top at the
     * fluid height and four sides, with no bottom, no culling and an opaque white colour.
     */
    private void fluid(Build build, BlockPos pos, int x, int y, int z, float height) {
        Minecraft mc = Minecraft.getInstance();
        TextureAtlasSprite sprite = ((TextureAtlas) mc.getTextureManager().getTexture(TextureAtlas.LOCATION_BLOCKS))
                .getSprite(Identifier.withDefaultNamespace("block/lava_still"));
        BloomMaterials.Slot slot = materials.slot(sprite, false, true);
        if (slot.empty()) return;
        float[][][] faces = {
                {{0, height, 0}, {0, height, 1}, {1, height, 1}, {1, height, 0}},
                {{0, 0, 0}, {0, height, 0}, {1, height, 0}, {1, 0, 0}},
                {{0, 0, 1}, {1, 0, 1}, {1, height, 1}, {0, height, 1}},
                {{0, 0, 0}, {0, 0, 1}, {0, height, 1}, {0, height, 0}},
                {{1, 0, 0}, {1, height, 0}, {1, height, 1}, {1, 0, 1}}};
        for (float[][] face : faces) {
            if (build.quads >= 16384) { build.overflow = true; return; }
            for (int i = 0; i < 4; i++) {
                // Corners 0 to 3 get UV (0,0), (0,1), (1,1) and (1,0).
                float u = i >= 2 ? 1 : 0;
                float v = i == 1 || i == 2 ? 1 : 0;
                float[] p = face[i];
                build.out.addVertex(x + p[0], y + p[1], z + p[2])
                        .setColor(-1).setUv(sprite.getU(u), sprite.getV(v)).setUv3(slot.u(u), slot.v(v));
            }
            build.quads++;
        }
    }

    /**
     * Dirties each tracked section within one block of pos: x = 16 covers section columns 0 and 1,
     * while a position mid-section covers only its own.
     */
    void dirty(BlockPos pos) {
        // A changed emitter can alter already-built neighbours.
        for (int x = (pos.getX() - 1) >> 4; x <= (pos.getX() + 1) >> 4; x++)
            for (int y = (pos.getY() - 1) >> 4; y <= (pos.getY() + 1) >> 4; y++)
                for (int z = (pos.getZ() - 1) >> 4; z <= (pos.getZ() + 1) >> 4; z++)
                    dirty(sections.get(SectionPos.asLong(x, y, z)));
    }

    /**
     * Dirties tracked sections at any height in the 3x3 chunk columns around (x, z).
     */
    void dirtyChunk(int x, int z) {
        for (Section section : sections.values())
            if (Math.abs((section.origin.getX() >> 4) - x) <= 1 && Math.abs((section.origin.getZ() >> 4) - z) <= 1)
                dirty(section);
    }

    private void dirty(Section section) {
        if (section == null) return;
        remove(section);
        section.dirty = true;
    }

    /**
     * Cancels a build in progress for this section and frees its GPU buffer, keeping the byte
     * count in step.
     */
    private void remove(Section section) {
        if (building != null && building.section == section) { building.close(); building = null; }
        if (section.entry != null) { bytes -= section.entry.vertices.size(); section.entry.vertices.close(); section.entry = null; }
    }

    /**
     * True once nothing is being built and every visible section is up to date.
     */
    boolean settled() {
        return building == null && visible.stream().noneMatch(section -> section.dirty);
    }

    /**
     * Also clears models and level, so the next update() sees a change and starts fresh.
     */
    @Override
    public void close() {
        if (building != null) { building.close(); building = null; }
        for (Section section : sections.values()) remove(section);
        sections.clear();
        visible = List.of();
        materials.close();
        level = models = null;
        bytes = 0;
    }
}
