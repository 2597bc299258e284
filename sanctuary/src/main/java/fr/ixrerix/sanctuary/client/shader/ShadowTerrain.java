/*
 * Keeps one shadow-caster mesh per non-empty section near the camera and spreads its meshing over
 * frames. update() refreshes the set of sections in range from loaded chunks, drops sections
 * unseen for over 40 ticks, then spends up to 3 ms resuming or starting the nearest dirty
 * section's Build, and finally gathers the finished entries in range for entries(). A build
 * snapshots its section's revision, so a dirtySection or dirtyChunk call while it runs leaves the
 * section dirty for another pass. GPU memory for every mesh is summed in bytes and capped, and
 * close() frees every buffer and build.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.pipeline.PrimitiveTopology;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Caster meshes for the celestial shadow map: the exposed faces of every block shape in the
 * sections around the camera, one position-colour mesh per section, built a few milliseconds per
 * frame like the PBR and bloom surfaces. The colour's red channel is the caster's opacity: full for
 * occluding blocks, half for see-through ones such as leaves and glass.
 */
final class ShadowTerrain implements AutoCloseable {
	/**
	 * Cap on the summed vertex-buffer size of all caster meshes, 32 MiB; a mesh that would push
	 * the total past it is not uploaded, so its section has no entry.
	 */
	private static final long MAX_BYTES = 32L * 1024 * 1024;
	private final Map<Long, Section> sections = new HashMap<>();
	private Build building;
	private long bytes;
	/**
	 * Compared by identity with the level passed to update; a different level discards every mesh
	 * first.
	 */
	private Object level;
	/**
	 * Sections in range at the last update, which settled() checks; entries holds their finished
	 * meshes.
	 */
	private List<Section> visible = List.of();
	private List<Entry> entries = List.of();

	/** x, y and z are the section's block origin; vertices are relative to it. */
	record Entry(int x, int y, int z, GpuBuffer vertices, int indexCount) {}

	/**
	 * Tracks every non-empty section within distance blocks of the camera horizontally and meshes
	 * dirty ones nearest first. The sun direction is the one the map is drawn along; casters are
	 * kept regardless of which way they face, since the depth pass draws both sides.
	 */
	void update(ClientLevel client, Vec3 camera, int distance, Vector3f sun) {
		if (level != client) {
			close();
			level = client;
		}
		if (client == null) return;
		long frame = client.getGameTime();
		// Chunks scanned on each side of the camera's chunk: for a distance of 100 blocks, 100 >>
		// 4 = 6, plus one, so a 15 by 15 chunk square.
		int radius = (distance >> 4) + 1;
		int cx = (int) Math.floor(camera.x) >> 4, cz = (int) Math.floor(camera.z) >> 4;
		List<Section> active = new ArrayList<>();
		for (int x = cx - radius; x <= cx + radius; x++)
			for (int z = cz - radius; z <= cz + radius; z++) {
				// Only chunks already loaded at full status are used; with false, missing ones are
				// not loaded and are skipped.
				LevelChunk chunk = client.getChunkSource().getChunk(x, z, ChunkStatus.FULL, false);
				if (chunk == null) continue;
				LevelChunkSection[] storages = chunk.getSections();
				for (int i = 0; i < storages.length; i++) {
					LevelChunkSection storage = storages[i];
					if (storage == null || storage.hasOnlyAir()) continue;
					int y = client.getSectionYFromSectionIndex(i);
					long key = SectionPos.asLong(x, y, z);
					Section section = sections.get(key);
					// A section storage replaced by a reloaded chunk is a new object, so the
					// identity check drops the old mesh and starts a fresh, dirty Section.
					if (section == null || section.storage != storage) {
						if (section != null) remove(section);
						section = new Section(new BlockPos(x << 4, y << 4, z << 4), storage);
						sections.put(key, section);
					}
					// Stamping with game time lets the sweep below age out sections no longer
					// visited.
					section.seen = frame;
					active.add(section);
				}
			}
		visible = active;
		Iterator<Section> iterator = sections.values().iterator();
		while (iterator.hasNext()) {
			Section section = iterator.next();
			// Sections out of range for more than 40 game ticks lose their mesh and are forgotten.
			if (frame - section.seen > 40) {
				remove(section);
				iterator.remove();
			}
		}
		// Meshing per call is bounded to 3 ms; an unfinished build stays in building and resumes
		// on the next update.
		long deadline = System.nanoTime() + 3_000_000;
		while (System.nanoTime() < deadline) {
			if (building == null) {
				// The dirty section nearest to the camera goes first.
				Section next = active.stream().filter(section -> section.dirty)
						.min(Comparator.comparingDouble(section -> section.origin.distToCenterSqr(camera))).orElse(null);
				if (next == null) break;
				building = new Build(next);
			}
			if (!advance(client, building, deadline)) break;
			Build done = building;
			building = null;
			try (done) {
				// A revision raised during the build means the mesh is already stale, so the
				// section stays dirty and is rebuilt later.
				done.section.dirty = done.section.revision != done.revision;
				Entry replacement = null;
				if (done.quads > 0) {
					try (MeshData mesh = done.out.buildOrThrow()) {
						long size = mesh.vertexBuffer().remaining();
						// The old mesh's size is subtracted because it is freed when the new one
						// takes its place.
						long replaced = done.section.entry == null ? 0 : done.section.entry.vertices.size();
						if (bytes - replaced + size <= MAX_BYTES) {
							GpuBuffer buffer = RenderSystem.getDevice().createBuffer(() -> "Sanctuary shadow casters",
									40, mesh.vertexBuffer());
							int count = mesh.drawState().indexCount();
							// Makes the shared sequential quad index buffer hold at least count
							// indices for this mesh.
							RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS).getBuffer(count);
							replacement = new Entry(done.section.origin.getX(), done.section.origin.getY(),
									done.section.origin.getZ(), buffer, count);
						}
					}
				}
				// Runs also when replacement is null, so a section with no faces or a mesh over
				// the byte cap frees its old buffer.
				releaseEntry(done.section);
				done.section.entry = replacement;
				if (replacement != null) bytes += replacement.vertices.size();
			}
		}
		// Only sections in range at this call contribute, in the order they were scanned.
		entries = active.stream().map(section -> section.entry).filter(Objects::nonNull).toList();
	}

	private boolean advance(ClientLevel client, Build build, long deadline) {
		// The cursor walks the section's 4096 blocks with x fastest, then z, then y: index 300
		// gives x 12, z 2, y 1.
		while (build.cursor < 4096) {
			int i = build.cursor++;
			int x = i & 15, z = i >> 4 & 15, y = i >> 8;
			BlockState state = build.section.storage.getBlockState(x, y, z);
			if (state.isAir() || state.liquid()) continue;
			BlockPos pos = build.section.origin.offset(x, y, z);
			List<AABB> boxes = state.getShape(client, pos).toAabbs();
			int color = state.canOcclude() ? 0xFFFFFFFF : 0xFF808080;
			// Only a single box equal to the unit cube counts as full; any other shape emits every
			// face of every box.
			boolean full = boxes.size() == 1 && boxes.getFirst().equals(new AABB(0, 0, 0, 1, 1, 1));
			for (AABB box : boxes)
				for (Direction face : Direction.values()) {
					// A full block's face against an occluding full neighbour is never lit nor seen.
					if (full && client.getBlockState(pos.relative(face)).isSolidRender()) continue;
					face(build, x, y, z, box, face, color);
				}
			// The deadline is checked once every 256 blocks, after each y layer; returning whether
			// the cursor reached the end lets a build that finished on that layer complete now.
			if ((i & 255) == 255 && System.nanoTime() >= deadline) return build.cursor == 4096;
		}
		return true;
	}

	private static void face(Build build, float x, float y, float z, AABB box, Direction face, int color) {
		// Coordinates are relative to the section origin: the block's local position plus the box
		// bounds.
		float x0 = x + (float) box.minX, y0 = y + (float) box.minY, z0 = z + (float) box.minZ;
		float x1 = x + (float) box.maxX, y1 = y + (float) box.maxY, z1 = z + (float) box.maxZ;
		// Each face lists its four corners in a fixed winding, one quad per face.
		float[][] corners = switch (face) {
			case DOWN -> new float[][] {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}};
			case UP -> new float[][] {{x0, y1, z0}, {x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}};
			case NORTH -> new float[][] {{x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {x1, y0, z0}};
			case SOUTH -> new float[][] {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}};
			case WEST -> new float[][] {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}};
			case EAST -> new float[][] {{x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {x1, y0, z1}};
		};
		for (float[] c : corners) build.out.addVertex(c[0], c[1], c[2]).setColor(color);
		build.quads++;
	}

	void dirtySection(int x, int y, int z) {
		dirty(sections.get(SectionPos.asLong(x, y, z)));
	}

	/**
	 * Marks every tracked section, at any height, in the given chunk column and its eight
	 * neighbours, since culling against neighbour blocks makes faces depend on adjacent chunks.
	 */
	void dirtyChunk(int x, int z) {
		for (Section section : sections.values())
			if (Math.abs((section.origin.getX() >> 4) - x) <= 1 && Math.abs((section.origin.getZ() >> 4) - z) <= 1)
				dirty(section);
	}

	private void dirty(Section section) {
		if (section != null) {
			// Raising the revision, not just the flag, lets a build already running see the change
			// when it finishes.
			section.revision++;
			section.dirty = true;
		}
	}

	private void releaseEntry(Section section) {
		if (section.entry != null) {
			bytes -= section.entry.vertices.size();
			section.entry.vertices.close();
			section.entry = null;
		}
	}

	/**
	 * Cancels an in-progress build of the section before freeing its mesh, so no later build
	 * result writes an entry for a discarded Section.
	 */
	private void remove(Section section) {
		if (building != null && building.section == section) {
			building.close();
			building = null;
		}
		releaseEntry(section);
	}

	List<Entry> entries() {
		return entries;
	}

	/** True when nothing is building and no section in range waits for a rebuild. */
	boolean settled() {
		return building == null && visible.stream().noneMatch(section -> section.dirty);
	}

	@Override
	public void close() {
		if (building != null) {
			building.close();
			building = null;
		}
		// remove does not modify the map, so it can be called while iterating its values; the map
		// is cleared afterwards.
		for (Section section : sections.values()) remove(section);
		sections.clear();
		visible = List.of();
		entries = List.of();
		level = null;
		bytes = 0;
	}

	private static final class Section {
		final BlockPos origin;
		final LevelChunkSection storage;
		/**
		 * seen is the game time of the last update that found the section in range; revision
		 * counts dirty marks.
		 */
		long seen, revision;
		boolean dirty = true;
		Entry entry;

		Section(BlockPos origin, LevelChunkSection storage) {
			this.origin = origin;
			this.storage = storage;
		}
	}

	private static final class Build implements AutoCloseable {
		final Section section;
		final long revision;
		/**
		 * Vertex memory for one build, starting at 64 KiB; closed with the Build whether or not
		 * its mesh was used.
		 */
		final ByteBufferBuilder buffer = new ByteBufferBuilder(65536);
		final BufferBuilder out = new BufferBuilder(buffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
		int cursor, quads;

		Build(Section section) {
			this.section = section;
			// Snapshot of the section's revision at build start, compared when the build
			// completes.
			this.revision = section.revision;
		}

		@Override
		public void close() {
			buffer.close();
		}
	}
}
