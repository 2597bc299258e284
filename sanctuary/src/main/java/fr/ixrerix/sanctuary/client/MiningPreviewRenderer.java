/*
 * Draws one outline around a group of block positions instead of a box per block. It puts the
 * positions in a set and collects each face whose neighbour in that direction is not selected.
 * Those exposed faces are grouped by direction and by plane coordinate. In each plane the four
 * edges of every face cell are toggled, so edges shared by two cells cancel. The remaining edges
 * become world-space segments, pushed slightly out along the face normal, and are drawn as
 * per-tick gizmos on top of everything.
 */
package fr.ixrerix.sanctuary.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.phys.Vec3;

final class MiningPreviewRenderer {

	/**
	 * Pushes the lines off the block surface along the face normal: an UP face at y 65 is drawn at
	 * 65.003.
	 */
	private static final double OUTLINE_OFFSET = 0.003D;
	private static final float OUTLINE_WIDTH = 1.35F;

	private MiningPreviewRenderer() {}

	/**
	 * Does nothing when the selection is empty or there is no level; the try-with-resources closes
	 * the per-tick collection after the last line.
	 */
	static void collect(Minecraft client, List<BlockPos> selection, int color) {
		if (selection.isEmpty() || client.level == null) {
			return;
		}
		try (Gizmos.TemporaryCollection ignored = client.collectPerTickGizmos()) {
			for (LineSegment segment : outlineSegments(selection)) {
				Gizmos.line(segment.start(), segment.end(), color, OUTLINE_WIDTH).setAlwaysOnTop();
			}
		}
	}

	private static List<LineSegment> outlineSegments(List<BlockPos> selection) {
		// Immutable copies in a set give neighbour lookups that stay valid if a caller's positions
		// are mutable.
		Set<BlockPos> blocks = new HashSet<>();
		for (BlockPos pos : selection) {
			blocks.add(pos.immutable());
		}
		// Group exposed faces by direction and plane so each plane is outlined separately.
		Map<Direction, Map<Integer, Set<FaceCell>>> faces = new EnumMap<>(Direction.class);
		for (Direction direction : Direction.values()) {
			faces.put(direction, new HashMap<>());
		}
		for (BlockPos pos : blocks) {
			for (Direction direction : Direction.values()) {
				// A face is exposed only when its neighbour is not selected: for two stacked
				// blocks, the top of the lower block and the bottom of the upper block are both
				// skipped.
				if (!blocks.contains(pos.relative(direction))) {
					faces.get(direction)
							.computeIfAbsent(planeOf(pos, direction), ignored -> new HashSet<>())
							.add(faceCellOf(pos, direction));
				}
			}
		}

		List<LineSegment> segments = new ArrayList<>();
		for (Direction direction : Direction.values()) {
			// Each direction and plane is outlined on its own, so faces on different planes never
			// cancel each other's edges.
			for (Map.Entry<Integer, Set<FaceCell>> entry : faces.get(direction).entrySet()) {
				segments.addAll(outlineSegmentsForPlane(direction, entry.getKey(), entry.getValue()));
			}
		}
		return segments;
	}

	/**
	 * Two cells (0,0) and (1,0) each toggle the edge at u = 1 from v 0 to 1, so it drops out and
	 * six border edges remain.
	 */
	private static List<LineSegment> outlineSegmentsForPlane(Direction direction, int plane, Set<FaceCell> cells) {
		Set<FaceEdge> edges = new HashSet<>();
		for (FaceCell cell : cells) {
			toggle(edges, FaceEdge.of(cell.u(), cell.v(), cell.u() + 1, cell.v()));
			toggle(edges, FaceEdge.of(cell.u() + 1, cell.v(), cell.u() + 1, cell.v() + 1));
			toggle(edges, FaceEdge.of(cell.u() + 1, cell.v() + 1, cell.u(), cell.v() + 1));
			toggle(edges, FaceEdge.of(cell.u(), cell.v() + 1, cell.u(), cell.v()));
		}

		List<LineSegment> segments = new ArrayList<>();
		for (FaceEdge edge : edges) {
			segments.add(new LineSegment(
					facePoint(direction, plane, edge.u1(), edge.v1()),
					facePoint(direction, plane, edge.u2(), edge.v2())
			));
		}
		return segments;
	}

	// Edges shared by two adjacent cells cancel out, leaving only the outer border.
	private static void toggle(Set<FaceEdge> edges, FaceEdge edge) {
		if (!edges.add(edge)) {
			edges.remove(edge);
		}
	}

	/**
	 * Positive-facing faces lie one unit past the block coordinate: for a block at x 10, the WEST
	 * plane is 10 and the EAST plane is 11.
	 */
	private static int planeOf(BlockPos pos, Direction direction) {
		return switch (direction) {
			case WEST -> pos.getX();
			case EAST -> pos.getX() + 1;
			case DOWN -> pos.getY();
			case UP -> pos.getY() + 1;
			case NORTH -> pos.getZ();
			case SOUTH -> pos.getZ() + 1;
		};
	}

	/**
	 * Keeps the two coordinates that lie in the face plane, as the (u, v) corner of a unit cell.
	 */
	private static FaceCell faceCellOf(BlockPos pos, Direction direction) {
		return switch (direction) {
			case WEST, EAST -> new FaceCell(pos.getY(), pos.getZ());
			case DOWN, UP -> new FaceCell(pos.getX(), pos.getZ());
			case NORTH, SOUTH -> new FaceCell(pos.getX(), pos.getY());
		};
	}

	/**
	 * Reverses faceCellOf, with a step of -1, 0 or 1 per axis times OUTLINE_OFFSET to move the
	 * point out along the normal.
	 */
	private static Vec3 facePoint(Direction direction, int plane, int u, int v) {
		double x = direction.getStepX() * OUTLINE_OFFSET;
		double y = direction.getStepY() * OUTLINE_OFFSET;
		double z = direction.getStepZ() * OUTLINE_OFFSET;
		return switch (direction) {
			case WEST, EAST -> new Vec3(plane + x, u + y, v + z);
			case DOWN, UP -> new Vec3(u + x, plane + y, v + z);
			case NORTH, SOUTH -> new Vec3(u + x, v + y, plane + z);
		};
	}

	private record FaceCell(int u, int v) {}

	private record FaceEdge(int u1, int v1, int u2, int v2) {

		// Orders the endpoints so the same edge compares equal regardless of winding.
		private static FaceEdge of(int u1, int v1, int u2, int v2) {
			return u1 < u2 || (u1 == u2 && v1 <= v2)
					? new FaceEdge(u1, v1, u2, v2)
					: new FaceEdge(u2, v2, u1, v1);
		}
	}

	private record LineSegment(Vec3 start, Vec3 end) {}
}
