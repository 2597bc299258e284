/*
 * Builds and caches GPU vertex buffers of block quads that have a PBR material slot, for chunk
 * sections within 48 blocks of the camera. update is meant to be called once per frame. It syncs
 * the section map with the renderer's visible sections and evicts sections unseen for more than 40
 * game ticks. It then spends about 3 ms meshing dirty sections, nearest first, through one Build
 * that can span several calls. Finished meshes become Entry buffers limited by a byte budget, and
 * the dirty methods bump revisions so that stale builds are redone.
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
import java.util.Iterator;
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
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3fc;

final class PbrTerrain implements AutoCloseable {
	/**
	 * Colour packs sky light into alpha and block tint into RGB; UV0 is the atlas coordinate and
	 * UV3 is the coordinate into the material slot.
	 */
	static final VertexFormat FORMAT = VertexFormat.builder(0)
			.addAttribute("Position", GpuFormat.RGB32_FLOAT).addAttribute("Color", GpuFormat.RGBA8_UNORM)
			.addAttribute("UV0", GpuFormat.RG32_FLOAT).addAttribute("UV3", GpuFormat.RG32_FLOAT).build();
	/**
	 * Cap on the summed size of all entry vertex buffers; a mesh that would exceed it leaves its
	 * section with no entry.
	 */
	private static final long MAX_BYTES = 24L * 1024 * 1024;
	private final Map<Long, Section> sections = new HashMap<>();
	final PbrMaterials materials = new PbrMaterials();
	/**
	 * The section build in progress, carried across update calls until advance reports it
	 * finished.
	 */
	private Build building;
	private long bytes;
	private int completed;
	/**
	 * Held only for reference comparison with the current model set and level.
	 */
	private Object models;
	private Object level;
	private List<Section> visible = List.of();

	/**
	 * Index count is for the shared sequential quad index buffer.
	 */
	record Entry(BlockPos origin, GpuBuffer vertices, int indices) {}

	List<Entry> update() {
		Minecraft mc = Minecraft.getInstance();
		BlockStateModelSet current = mc.getModelManager().getBlockStateModelSet();
		// Buffers and material slots came from the old models or level, so everything is dropped.
		if (models != current || level != mc.level) {
			close();
			models = current;
			level = mc.level;
		}
		Vec3 camera = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.pos;
		long frame = mc.level.getGameTime();
		List<Section> active = new ArrayList<>();
		for (SectionRenderDispatcher.RenderSection render : mc.levelRenderer.visibleSections()) {
			long key = render.getSectionNode();
			BlockPos pos = render.getRenderOrigin();
			// Squared distance from the section centre, 8 blocks in, must be at most 48 * 48 =
			// 2304.
			if (pos.offset(8, 8, 8).distToCenterSqr(camera) > 48 * 48)
				continue;
			// The false argument stops a chunk load, so sections whose chunk is not fully loaded
			// are skipped.
			LevelChunk chunk = mc.level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL,
					false);
			if (chunk == null)
				continue;
			LevelChunkSection storage = chunk.getSection(mc.level.getSectionIndex(pos.getY()));
			Section section = sections.get(key);
			// A different storage object means the section data was replaced, so a fresh dirty
			// Section is made. It keeps the old entry so something still draws until the rebuild,
			// and nulling it first stops remove from closing that buffer.
			if (section == null || section.storage != storage) {
				Entry retained = section == null ? null : section.entry;
				if (section != null) {
					section.entry = null;
					remove(section);
				}
				section = new Section(key, pos.immutable(), storage);
				section.entry = retained;
				sections.put(key, section);
			}
			section.seen = frame;
			active.add(section);
		}
		visible = active;
		Iterator<Section> sectionIterator = sections.values().iterator();
		while (sectionIterator.hasNext()) {
			Section section = sectionIterator.next();
			// Game time drives eviction, so a section unseen for more than 40 ticks loses its
			// buffer and its map slot.
			if (frame - section.seen > 40) {
				remove(section);
				sectionIterator.remove();
			}
		}
		long deadline = System.nanoTime() + 3_000_000;
		// Caps builds begun per call at four, and a resumed build counts as one. With no build
		// pending, started takes 0 through 3 on four starts and the fifth check breaks.
		int started = building == null ? 0 : 1;
		while (System.nanoTime() < deadline) {
			if (building == null) {
				if (started++ >= 4)
					break;
				Section next = active.stream().filter(section -> section.dirty)
						.min(Comparator.comparingDouble(section -> section.origin.distToCenterSqr(camera))).orElse(null);
				if (next == null)
					break;
				// A section that cannot hold any candidate state drops its entry without running a
				// Build.
				if (!next.storage.maybeHas(materials::candidate)) {
					releaseEntry(next);
					next.dirty = false;
					continue;
				}
				building = new Build(next);
			}
			// False means the deadline hit mid-section; the build stays pending for the next call.
			if (!advance(building, deadline))
				break;
			Build done = building;
			building = null;
			try (done) {
				// If the section was dirtied while building, the mesh is still used but the
				// section stays dirty.
				done.section.dirty = done.section.revision != done.revision;
				Entry replacement = null;
				// Zero quads or an overflow yields no replacement, and the old entry is still
				// released below.
				if (done.quads > 0 && !done.overflow) {
					try (MeshData mesh = done.out.buildOrThrow()) {
						long size = mesh.vertexBuffer().remaining();
						long replaced = done.section.entry == null ? 0 : done.section.entry.vertices.size();
						// The budget check subtracts the buffer being replaced. At 24 MiB used,
						// swapping a 1 MiB entry for a 2 MiB mesh fails, and the section ends with
						// no entry.
						if (bytes - replaced + size <= MAX_BYTES) {
							GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Sanctuary PBR surfaces",
									40, mesh.vertexBuffer());
							int count = mesh.drawState().indexCount();
							// Grows the shared quad index buffer so it covers count indices before
							// drawing.
							RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).getBuffer(count);
							replacement = new Entry(done.section.origin, buffer, count);
						}
					}
				}
				releaseEntry(done.section);
				done.section.entry = replacement;
				if (replacement != null)
					bytes += replacement.vertices.size();
				completed++;
			}
		}
		return active.stream().map(section -> section.entry).filter(Objects::nonNull).toList();
	}

	/**
	 * Resumes at build.cursor over the section's 4096 blocks. It returns true when finished or on
	 * overflow, and false when the deadline passes first.
	 */
	private boolean advance(Build build, long deadline) {
		Minecraft mc = Minecraft.getInstance();
		BlockStateModelSet models = mc.getModelManager().getBlockStateModelSet();
		List<BlockStateModelPart> parts = new ArrayList<>();
		RandomSource random = RandomSource.create();
		while (build.cursor < 4096) {
			int i = build.cursor++;
			// Cursor 273 decodes to x=1, z=1, y=1.
			int x = i & 15, z = i >> 4 & 15, y = i >> 8;
			BlockState state = build.section.storage.getBlockState(x, y, z);
			if (!materials.candidate(state)) {
				// Checking cursor lets a deadline reached on the last block still count as
				// finished.
				if (System.nanoTime() >= deadline)
					return build.cursor == 4096;
				continue;
			}
			BlockPos pos = build.section.origin.offset(x, y, z);
			parts.clear();
			// Seeding from the position keeps random model variants stable per block.
			random.setSeed(state.getSeed(pos));
			if (!state.liquid())
				models.get(state).collectParts(random, parts);
			List<BlockTintSource> tintSources = mc.getBlockColors().getTintSources(state);
			Vec3 offset = state.getOffset(pos);
			for (BlockStateModelPart part : parts)
				for (int f = 0; f < 7; f++) {
					Direction face = f == 6 ? null : Direction.values()[f];
					if (face != null && mc.level.getBlockState(pos.relative(face)).isSolidRender())
						continue;
					for (BakedQuad quad : part.getQuads(face)) {
						BakedQuad.MaterialInfo material = quad.materialInfo();
						TextureAtlasSprite sprite = material.sprite();
						if (!sprite.atlasLocation().equals(TextureAtlas.LOCATION_BLOCKS))
							continue;
						PbrMaterials.Slot slot = materials.slot(sprite, state);
						if (slot.empty())
							continue;
						// Past 16384 quads the whole section is abandoned, not truncated.
						if (build.quads >= 16384) {
							build.overflow = true;
							return true;
						}
						int tint = 0xFFFFFF;
						int index = material.tintIndex();
						// An out-of-range tint index keeps white.
						if (index >= 0 && index < tintSources.size())
							tint = tintSources.get(index).colorInWorld(state, mc.level, pos) & 0xFFFFFF;
						// Sky light is read from the neighbour the face points to, or from the
						// block itself for unculled quads.
						int sky = mc.level.getBrightness(LightLayer.SKY, face == null ? pos : pos.relative(face));
						// Sky 15 gives alpha 255 and sky 7 gives 119.
						int color = Math.round(sky / 15f * 255) << 24 | tint;
						for (int v = 0; v < 4; v++) {
							Vector3fc p = quad.position(v);
							float u = UVPair.unpackU(quad.packedUV(v)), tv = UVPair.unpackV(quad.packedUV(v));
							// Maps the atlas UV to 0..1 within the sprite, which the slot then
							// remaps.
							float localU = (u - sprite.getU0()) / (sprite.getU1() - sprite.getU0());
							float localV = (tv - sprite.getV0()) / (sprite.getV1() - sprite.getV0());
							// Positions are relative to the section origin plus the block's model
							// offset.
							build.out.addVertex(x + p.x() + (float) offset.x, y + p.y() + (float) offset.y, z + p.z() + (float) offset.z)
									.setColor(color).setUv(u, tv).setUv3(slot.u(localU), slot.v(localV));
						}
						build.quads++;
					}
				}
			if (System.nanoTime() >= deadline)
				return build.cursor == 4096;
		}
		return true;
	}

	void dirtySection(int x, int y, int z) {
		dirty(sections.get(SectionPos.asLong(x, y, z)));
	}

	/**
	 * Marks every section within one block of pos, because culling and light reads cross borders.
	 * X=16 spans section columns 0 and 1.
	 */
	void dirty(BlockPos pos) {
		for (int x = pos.getX() - 1 >> 4; x <= pos.getX() + 1 >> 4; x++)
			for (int y = pos.getY() - 1 >> 4; y <= pos.getY() + 1 >> 4; y++)
				for (int z = pos.getZ() - 1 >> 4; z <= pos.getZ() + 1 >> 4; z++)
					dirty(sections.get(SectionPos.asLong(x, y, z)));
	}

	/**
	 * Dirties sections in the given chunk column and its eight neighbours.
	 */
	void dirtyChunk(int x, int z) {
		for (Section section : sections.values())
			if (Math.abs((section.origin.getX() >> 4) - x) <= 1 && Math.abs((section.origin.getZ() >> 4) - z) <= 1)
				dirty(section);
	}

	private void dirty(Section section) {
		if (section != null) {
			section.revision++;
			section.dirty = true;
		}
	}

	/**
	 * Bytes are subtracted before the buffer is closed and the entry cleared.
	 */
	private void releaseEntry(Section section) {
		if (section.entry != null) {
			bytes -= section.entry.vertices.size();
			section.entry.vertices.close();
			section.entry = null;
		}
	}

	/**
	 * Aborts a pending build of this section so it does not finish after removal.
	 */
	private void remove(Section section) {
		if (building != null && building.section == section) {
			building.close();
			building = null;
		}
		releaseEntry(section);
	}

	int entryCount() {
		return (int) visible.stream().filter(section -> section.entry != null).count();
	}

	int completed() {
		return completed;
	}

	boolean building() {
		return building != null;
	}

	/**
	 * True once nothing is building and no visible section is dirty.
	 */
	boolean settled() {
		return building == null && visible.stream().noneMatch(section -> section.dirty);
	}

	@Override
	public void close() {
		if (building != null) {
			building.close();
			building = null;
		}
		for (Section section : sections.values())
			remove(section);
		sections.clear();
		visible = List.of();
		materials.close();
		level = null;
		models = null;
		bytes = 0;
	}

	private static final class Section {
		final long key;
		final BlockPos origin;
		final LevelChunkSection storage;
		long seen, revision;
		/**
		 * Starts dirty so each new section is built at least once.
		 */
		boolean dirty = true;
		Entry entry;

		Section(long key, BlockPos origin, LevelChunkSection storage) {
			this.key = key;
			this.origin = origin;
			this.storage = storage;
		}
	}

	private static final class Build implements AutoCloseable {
		final Section section;
		/**
		 * Snapshot compared with the section's revision when the build finishes.
		 */
		final long revision;
		final ByteBufferBuilder buffer = new ByteBufferBuilder(65536);
		final BufferBuilder out = new BufferBuilder(buffer, PrimitiveTopology.QUADS, FORMAT);
		int cursor, quads;
		boolean overflow;

		Build(Section section) {
			this.section = section;
			this.revision = section.revision;
		}

		@Override
		public void close() {
			buffer.close();
		}
	}
}
