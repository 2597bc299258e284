/*
 * Spawns coloured fragment particles for statue hits and breaks. remember() stores a sampled mesh
 * of a statue with its tick and block state before the block entity disappears. destroy() can then
 * use that mesh when the live one is gone. hit() emits one fragment at the surface point nearest
 * the crosshair, and destroy() scatters up to 64 fragments over the mesh. Fragments are tinted
 * single quads from the blocks atlas.
 */
package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.plans.SculptureAnchor;
import fr.ixrerix.sanctuary.plans.SculptureHeight;
import fr.ixrerix.sanctuary.plans.Statuary;
import fr.ixrerix.sanctuary.plans.StatuaryEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.data.AtlasIds;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Client-side surface fragments for sculpture hits and breaking. */
public final class SculptureParticles {
	private record Removed(long tick, BlockState state, List<StatuaryRenderer.Quad> mesh) {
	}

	/**
	 * Weak level keys let a level's cache go once the level is no longer referenced; insertion
	 * order lets the oldest entry be evicted first.
	 */
	private static final Map<ClientLevel, LinkedHashMap<BlockPos, Removed>> REMOVED = new WeakHashMap<>();

	public static void remember(ClientLevel level, BlockPos pos) {
		// Statues without a sculpture are not remembered.
		if (!(level.getBlockEntity(pos) instanceof StatuaryEntity e) || e.sculpture() == null) return;
		LinkedHashMap<BlockPos, Removed> cache = REMOVED.computeIfAbsent(level, l -> new LinkedHashMap<>());
		List<StatuaryRenderer.Quad> quads = mesh(e);
		ArrayList<StatuaryRenderer.Quad> sample = new ArrayList<>();
		int n = Math.min(64, quads.size());
		// The sample is spread evenly: with 200 quads and n=64, i=0 picks index 1 and i=63 picks
		// index 198.
		for (int i = 0; i < n; i++) sample.add(quads.get((int) ((i + 0.5) * quads.size() / n)));
		// Re-putting an existing position keeps its original insertion slot, and the loop below
		// keeps at most 128 entries by dropping the oldest.
		cache.put(pos.immutable(), new Removed(level.getGameTime(), e.getBlockState(), List.copyOf(sample)));
		while (cache.size() > 128) cache.remove(cache.keySet().iterator().next());
	}

	private static List<StatuaryRenderer.Quad> mesh(StatuaryEntity e) {
		BlockState s = e.getBlockState();
		return StatuaryRenderer.mesh(e.sculpture(), s.getValue(Statuary.FACING), s.getValue(Statuary.ANCHOR),
				s.getValue(Statuary.HEIGHT));
	}

	public static boolean destroy(ClientLevel level, BlockPos pos, BlockState state) {
		if (!state.is(Statuary.BLOCK)) return false;
		List<StatuaryRenderer.Quad> quads = List.of();
		if (level.getBlockEntity(pos) instanceof StatuaryEntity e) quads = mesh(e);
		LinkedHashMap<BlockPos, Removed> cache = REMOVED.get(level);
		Removed old = cache == null ? null : cache.remove(pos);
		// The cached mesh is used only when the live mesh is empty, the state is the same instance
		// and at most 40 ticks have passed; the entry is removed either way.
		if (quads.isEmpty() && old != null && old.state == state && level.getGameTime() - old.tick <= 40L)
			quads = old.mesh;
		int count = Math.min(64, quads.size());
		RandomSource random = level.getRandom();
		for (int i = 0; i < count; i++) {
			// Each fragment picks a random quad from its own slice; since count never exceeds the
			// quad count, every slice holds at least one quad, and an empty mesh spawns nothing.
			int start = i * quads.size() / count;
			int end = (i + 1) * quads.size() / count;
			StatuaryRenderer.Quad q = quads.get(start + random.nextInt(end - start));
			Vec3 point = center(q);
			// Horizontal speed falls in ±0.06 and vertical speed in 0..0.12.
			spawn(level, pos, point, q.color(), (random.nextDouble() - .5) * .12,
				random.nextDouble() * .12, (random.nextDouble() - .5) * .12);
		}
		return true;
	}

	public static boolean hit(ClientLevel level, BlockPos pos, Direction side, BlockState state) {
		if (!state.is(Statuary.BLOCK)) return false;
		if (level.getBlockEntity(pos) instanceof StatuaryEntity entity) {
			List<StatuaryRenderer.Quad> quads = mesh(entity);
			if (quads.isEmpty()) return true;
			Minecraft mc = Minecraft.getInstance();
			// Aim is the crosshair point relative to the block's corner when the crosshair is on
			// this block, otherwise the block centre.
			Vec3 aim = mc.hitResult instanceof BlockHitResult h && h.getBlockPos().equals(pos)
					? h.getLocation().subtract(Vec3.atLowerCornerOf(pos))
					: new Vec3(0.5, .5, .5);
			StatuaryRenderer.Quad nearest = null;
			double distance = Double.POSITIVE_INFINITY;
			for (StatuaryRenderer.Quad q : quads) {
				double d = center(q).distanceToSqr(aim);
				if (d < distance) {
					distance = d;
					nearest = q;
				}
			}
			// The fragment is pushed outward along the struck face, with a small extra upward push
			// of 0.03.
			if (nearest != null)
				spawn(level, pos, center(nearest), nearest.color(),
					side.getStepX() * .035, .03 + side.getStepY() * .035, side.getStepZ() * .035);
			return true;
		}
		// A statue block always reports the hit as handled, even without a block entity.
		return true;
	}

	/** Centre of the face the quad lies on; quads are a sixteenth of a block wide. */
	static Vec3 center(StatuaryRenderer.Quad q) {
		// Half of the 0.0625 quad width, giving the middle of the face in its two in-plane axes.
		double x = q.x() + .03125;
		double y = q.y() + .03125;
		double z = q.z() + .03125;
		// Sides 0/1 are the low and high z faces, 2/3 the x faces, 4 the top; anything else is the
		// bottom, e.g. a side-4 quad at (0.25, 0.5, 0.75) centres at (0.28125, 0.5625, 0.78125).
		return switch (q.side()) {
		case 0 -> new Vec3(x, y, q.z());
		case 1 -> new Vec3(x, y, q.z() + .0625);
		case 2 -> new Vec3(q.x(), y, z);
		case 3 -> new Vec3(q.x() + .0625, y, z);
		case 4 -> new Vec3(x, q.y() + .0625, z);
		default -> new Vec3(x, q.y(), z);
		};
	}

	private static void spawn(ClientLevel level, BlockPos pos, Vec3 point, int color, double dx, double dy, double dz) {
		Minecraft.getInstance().particleEngine.add(new Fragment(level,
				Vec3.atLowerCornerOf(pos).add(point), color, dx, dy, dz));
	}

	private SculptureParticles() {
	}

	/**
	 * A tiny falling fragment with full gravity and 0.96 friction that lives 12 to 23 ticks.
	 */
	static final class Fragment extends SingleQuadParticle {
		Fragment(ClientLevel level, Vec3 pos, int color, double dx, double dy, double dz) {
			super(level, pos.x, pos.y, pos.z, Minecraft.getInstance().getAtlasManager()
					.getAtlasOrThrow(AtlasIds.BLOCKS).getSprite(SanctuaryMod.id("sculpture_particle")));
			// Unpacks 0xRRGGBB into 0..1 channel factors.
			setColor(((color >> 16) & 255) / 255f, ((color >> 8) & 255) / 255f, (color & 255) / 255f);
			quadSize = 0.03125f;
			gravity = 1f;
			friction = .96f;
			lifetime = 12 + random.nextInt(12);
			setParticleSpeed(dx, dy, dz);
		}

		@Override
		protected Layer getLayer() { return Layer.OPAQUE_TERRAIN; }
	}
}
