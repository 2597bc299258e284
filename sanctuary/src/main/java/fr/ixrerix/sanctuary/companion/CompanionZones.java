/*
 * Keeps a list of timed areas placed by players with companions, each a Zone of some Kind, and
 * applies their effects. tick walks every zone once per server tick: it drops zones that are no
 * longer live, drifts the movable ones, gives each zone's kind of help to accepted players inside
 * it, harms nearby enemies for the hostile kinds every fifth tick, and draws particles. air,
 * cushion and guard answer queries about one player from the same list. The zone list and the
 * per-tick guard payment maps are static and shared by every server, so clear must run for a
 * server to drop its entries.
 */
package fr.ixrerix.sanctuary.companion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.PowerParticleOption;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CompanionZones {
	public enum Kind {
		CUSHION, AIR, MIST, GUARD, INK, DUST, ACID, ROOTS, SANCTUARY, LAUNCH, PORTAL, ANCHOR, SUPPORT, BREATH
	}

	public static final class Zone {
		public final ServerPlayer owner;
		public final CompanionType type;
		public final ServerLevel level;
		public final Kind kind;
		/**
		 * end and started are server tick counts; live() is false from tick end onward.
		 */
		public final int end;
		public final int started;
		public final double radius;
		/**
		 * Mutable: GUARD zones follow the owner each tick, and movable zones drift by velocity.
		 */
		public Vec3 center;
		public Vec3 velocity = Vec3.ZERO;
		public Vec3 destination;
		public Vec3 direction;
		/**
		 * Players allowed to benefit, in the order they were accepted; the size cap in accepts
		 * counts the owner.
		 */
		public final Set<UUID> beneficiaries = new LinkedHashSet<>();
		/**
		 * Holds player UUIDs for once-only uses (cushion, portal, launch) and enemy UUIDs for the
		 * hostile kinds, whose distinct targets are capped at four.
		 */
		public final Set<UUID> used = new HashSet<>();
		public final List<MobEffectInstance> potion;
		public final CompanionCombat.Cast cast;
		public final int attackAt;
		public boolean spent;

		Zone(ServerPlayer owner, Kind kind, Vec3 center, double radius, int duration, List<MobEffectInstance> potion) {
			this.owner = owner;
			// The companion type is captured at creation, so the zone stops being live if the
			// owner equips a different one.
			this.type = CompanionService.equipped(owner);
			this.level = owner.level();
			this.kind = kind;
			this.center = center;
			this.radius = radius;
			this.started = level.getServer().getTickCount();
			this.end = started + duration;
			this.potion = List.copyOf(potion);
			// Only the horizontal part of the look vector is kept, so GUARD facing and LAUNCH push
			// ignore pitch.
			this.direction = new Vec3(owner.getLookAngle().x, 0, owner.getLookAngle().z).normalize();
			// GUARD zones end once the owner attacks again, seen as lastAttack rising above this
			// snapshot.
			this.attackAt = CompanionService.runtime(owner).lastAttack;
			this.cast = new CompanionCombat.Cast(owner, type);
			// MIST is left out so that its single slot goes to whichever eligible player is
			// accepted first, which may still be the owner.
			if (kind != Kind.MIST)
				beneficiaries.add(owner.getUUID());
		}

		public boolean movable() {
			return kind == Kind.MIST || kind == Kind.INK || kind == Kind.DUST;
		}

		public boolean live() {
			return !spent && owner.level() == level && owner.isAlive() && CompanionService.available(owner)
					&& CompanionService.equipped(owner) == type && level.getServer().getTickCount() < end
					&& (kind != Kind.GUARD || CompanionService.runtime(owner).lastAttack <= attackAt);
		}

		/**
		 * Has a side effect: the first time a player passes, they take a slot and stay accepted
		 * for the zone's life. MIST holds one player, the other kinds four.
		 */
		public boolean accepts(ServerPlayer player) {
			if (!eligible(owner, player) || player.level() != level)
				return false;
			if (beneficiaries.contains(player.getUUID()))
				return true;
			if (beneficiaries.size() >= (kind == Kind.MIST ? 1 : 4))
				return false;
			beneficiaries.add(player.getUUID());
			return true;
		}

		public boolean contains(ServerPlayer player) {
			// MIST and AIR measure from the middle of the body and the other kinds from the feet.
			Vec3 position = kind == Kind.MIST || kind == Kind.AIR ? player.getBoundingBox().getCenter() : player.position();
			Vec3 delta = position.subtract(center);
			// CUSHION tests a 2 by 2 block square rather than a sphere: feet at center plus (0.9,
			// 0.5, -1) pass, and a player 0.9 above the center is outside.
			return kind == Kind.CUSHION ? Math.abs(delta.x) <= 1 && Math.abs(delta.z) <= 1 && delta.y >= -0.25
					&& delta.y <= 0.8 : delta.lengthSqr() <= radius * radius;
		}
	}

	private static final List<Zone> ZONES = new ArrayList<>();
	private static final Map<ServerPlayer, Integer> GUARD_TICK = new WeakHashMap<>();
	private static final Map<ServerPlayer, Boolean> GUARD_FULL = new WeakHashMap<>();

	private CompanionZones() {
	}

	public static Zone add(ServerPlayer owner, Kind kind, Vec3 center, double radius, int duration) {
		return add(owner, kind, center, radius, duration, List.of());
	}

	public static Zone add(ServerPlayer owner, Kind kind, Vec3 center, double radius, int duration,
			List<MobEffectInstance> potion) {
		Zone zone = new Zone(owner, kind, center, radius, duration, potion);
		ZONES.add(zone);
		return zone;
	}

	public static List<Zone> active(ServerLevel level) {
		return ZONES.stream().filter(zone -> zone.level == level && zone.live()).toList();
	}

	public static boolean eligible(ServerPlayer owner, ServerPlayer player) {
		return player == owner || CompanionService.available(player)
				&& CompanionService.record(player).acceptAllies();
	}

	public static void cancel(ServerPlayer owner) {
		ZONES.removeIf(zone -> zone.owner == owner);
	}

	public static void clear(MinecraftServer server) {
		ZONES.removeIf(zone -> zone.level.getServer() == server);
		GUARD_TICK.keySet().removeIf(player -> player.level().getServer() == server);
		GUARD_FULL.keySet().removeIf(player -> player.level().getServer() == server);
	}

	private static List<ServerPlayer> nearby(Zone zone) {
		// The search box is inflated by one block past the radius so the CUSHION square and
		// body-centred checks still find players at the edge.
		ArrayList<ServerPlayer> players = new ArrayList<>(zone.level.getEntitiesOfClass(ServerPlayer.class,
				new AABB(zone.center, zone.center).inflate(zone.radius + 1),
				player -> zone.contains(player) && eligible(zone.owner, player)));
		// The owner is added directly so the owner is always considered whenever contains holds.
		if (zone.contains(zone.owner) && !players.contains(zone.owner))
			players.add(zone.owner);
		// Owner first, then nearest, then UUID text as a fixed tie-break; this order decides who
		// fills the limited beneficiary slots.
		players.sort(Comparator.comparingInt((ServerPlayer player) -> player == zone.owner ? 0 : 1)
				.thenComparingDouble(player -> player.position().distanceToSqr(zone.center))
				.thenComparing(player -> player.getUUID().toString()));
		return players;
	}

	private static boolean location(Zone zone, Vec3 position) {
		return CompanionWorld.loaded(zone.level, zone.center, position)
				&& CompanionWorld.permitted(zone.owner, BlockPos.containing(position), "effect")
				&& zone.level.noBlockCollision(null, new AABB(position, position).inflate(0.15));
	}

	public static void tick(MinecraftServer server) {
		// Iterates over a copy because dead zones are removed from ZONES inside the loop.
		for (Zone zone : new ArrayList<>(ZONES)) {
			if (zone.level.getServer() != server)
				continue;
			if (!zone.live()) {
				ZONES.remove(zone);
				continue;
			}
			if (zone.kind == Kind.GUARD) {
				zone.center = zone.owner.position();
				zone.direction = new Vec3(zone.owner.getLookAngle().x, 0, zone.owner.getLookAngle().z).normalize();
			}
			// Speed decays by 0.8 per tick: a wind push of 0.45 falls below the 1e-5 squared
			// threshold (about 0.0032) after roughly 22 ticks. A blocked step zeroes velocity
			// instead.
			if (zone.movable() && zone.velocity.lengthSqr() > 1.0e-5) {
				Vec3 next = zone.center.add(zone.velocity);
				if (location(zone, next) && zone.level.clip(new ClipContext(zone.center, next,
						ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, zone.owner)).getType() == HitResult.Type.MISS)
					zone.center = next;
				else
					zone.velocity = Vec3.ZERO;
				zone.velocity = zone.velocity.scale(0.80);
			}
			for (ServerPlayer player : nearby(zone)) {
				if (!CompanionWorld.permitted(zone.owner, player.blockPosition(), "assist"))
					continue;
				// These kinds act only on players who are sneaking.
				if (Set.of(Kind.PORTAL, Kind.LAUNCH, Kind.SUPPORT, Kind.ANCHOR).contains(zone.kind)
						&& !player.isShiftKeyDown())
					continue;
				// GUARD skips players more than 0.8 blocks ahead of the owner along the facing
				// direction, and those the owner cannot see.
				if (zone.kind == Kind.GUARD && (player.position().subtract(zone.center).dot(zone.direction) > 0.80
						|| !CompanionWorld.line(zone.owner, player.getBoundingBox().getCenter())))
					continue;
				if (!zone.accepts(player))
					continue;
				// MIST delivers its potion to the first accepted player only. Marking it spent
				// makes live() false, so it is removed on the next tick.
				if (zone.kind == Kind.MIST && !zone.potion.isEmpty()) {
					for (MobEffectInstance effect : zone.potion) {
						if (effect.getEffect().value().isInstantaneous())
							effect.getEffect().value().applyInstantaneousEffect(zone.level, zone.owner, zone.owner,
									player, effect.getAmplifier(), 1.0);
						else
							player.addEffect(new MobEffectInstance(effect), zone.owner);
					}
					zone.spent = true;
					break;
				}
				if (zone.kind == Kind.GUARD)
					guardAllowance(player);
				if (zone.kind == Kind.SANCTUARY) {
					CompanionEffects.add(zone.owner, player, CompanionEffects.Kind.DEFENCE, 2, 0.25f);
					CompanionEffects.add(zone.owner, player, CompanionEffects.Kind.KNOCKBACK, 2, 0.25f);
				}
				if (zone.kind == Kind.ANCHOR && player.isShiftKeyDown() && CompanionBudget.durable(player))
					CompanionEffects.add(zone.owner, player, CompanionEffects.Kind.ANCHOR, 2, 0f);
				if (zone.kind == Kind.SUPPORT && player.isShiftKeyDown()
						&& player.getDeltaMovement().y <= 0)
					stopFall(player);
				// Each player can use a portal once, and only after a destination has been set.
				if (zone.kind == Kind.PORTAL && player.isShiftKeyDown() && !zone.used.contains(player.getUUID())
						&& zone.destination != null) {
					Vec3 distance = zone.destination.subtract(player.position());
					if (!player.isPassenger() && !player.isVehicle() && arrival(zone, player)
							&& CompanionWorld.teleportPath(player, zone.destination)
							&& CompanionBudget.movement(player, distance.horizontalDistance(),
									Math.max(0, distance.y), false)) {
						zone.used.add(player.getUUID());
						player.teleportTo(zone.destination.x, zone.destination.y, zone.destination.z);
						player.setDeltaMovement(Vec3.ZERO);
					}
				}
				if (zone.kind == Kind.LAUNCH && player.isShiftKeyDown() && !zone.used.contains(player.getUUID())
						&& CompanionBudget.durable(player)
						&& CompanionBudget.movement(player, 2, 1, false)) {
					zone.used.add(player.getUUID());
					// A one-time hop: 0.35 along the zone's facing plus 0.42 upward.
					player.setDeltaMovement(zone.direction.scale(0.35).add(0, 0.42, 0));
					player.syncVelocity = true;
				}
			}
			int now = server.getTickCount();
			if (now % 5 == 0 && Set.of(Kind.INK, Kind.DUST, Kind.ACID, Kind.ROOTS, Kind.BREATH)
					.contains(zone.kind)) {
				// The enemy search reaches from the owner to the far side of the zone, capped at
				// 32 blocks, and then filters to those inside the zone's sphere.
				for (LivingEntity entity : CompanionWorld.targets(zone.owner, Math.min(32,
						zone.owner.position().distanceTo(zone.center) + zone.radius), 64,
						mob -> CompanionWorld.enemy(zone.owner, mob)
								&& mob.position().distanceToSqr(zone.center) <= zone.radius * zone.radius, true)) {
					// At most four distinct enemies are affected; ones already recorded keep being
					// hit on later passes.
					if (!zone.used.contains(entity.getUUID()) && zone.used.size() >= 4)
						continue;
					zone.used.add(entity.getUUID());
					switch (zone.kind) {
						case INK -> CompanionEffects.fear(zone.owner, entity, 20, zone.center, false);
						case DUST -> CompanionEffects.slow(zone.owner, entity, 0.20f, 40);
						case ACID, BREATH -> {
							// This pass runs on multiples of 5, so the damage lands on multiples
							// of 20, once every 20 ticks.
							if (now % 20 == 0)
								CompanionCombat.hit(zone.cast, entity, zone.kind == Kind.BREATH ? 2.0f : 1.0f);
						}
						case ROOTS -> CompanionEffects.root(zone.owner, entity, 60);
						default -> {
						}
					}
				}
			}
			if (now % 5 == 0)
				draw(zone);
		}
	}

	private static boolean arrival(Zone zone, ServerPlayer player) {
		// A ZOMBIE_NAUTILUS portal needs a destination in water with room for the player's box;
		// other types use the general safety check.
		if (zone.type == CompanionType.ZOMBIE_NAUTILUS)
			return CompanionWorld.permitted(player, BlockPos.containing(zone.destination), "move")
					&& zone.level.getFluidState(BlockPos.containing(zone.destination)).is(FluidTags.WATER)
					&& zone.level.noBlockCollision(player, player.getBoundingBox()
							.move(zone.destination.subtract(player.position())));
		return CompanionWorld.safe(player, zone.destination, true);
	}

	private static void stopFall(ServerPlayer player) {
		// Clears only vertical speed, so horizontal movement continues while the downward fall is
		// cancelled.
		player.setDeltaMovement(player.getDeltaMovement().multiply(1, 0, 1));
		player.syncVelocity = true;
	}

	private static void draw(Zone zone) {
		var particle = switch (zone.kind) {
			case CUSHION -> ParticleTypes.CLOUD;
			case AIR -> ParticleTypes.BUBBLE;
			case MIST -> ParticleTypes.WITCH;
			case GUARD, SANCTUARY -> ParticleTypes.END_ROD;
			case INK -> ParticleTypes.SQUID_INK;
			case ACID -> ParticleTypes.SNEEZE;
			case ROOTS -> ParticleTypes.HAPPY_VILLAGER;
			case PORTAL -> ParticleTypes.PORTAL;
			case BREATH -> PowerParticleOption.create(ParticleTypes.DRAGON_BREATH, 1.0f);
			default -> ParticleTypes.POOF;
		};
		for (int i = 0; i < 12; i++) {
			double angle = Math.PI * 2 * i / 12.0;
			Vec3 position = zone.center.add(Math.cos(angle) * zone.radius, 0.15, Math.sin(angle) * zone.radius);
			if (zone.kind == Kind.CUSHION) {
				// three points along each side of the square outline
				double across = -1 + 2 * (i % 3) / 3.0;
				position = zone.center.add(switch (i / 3) {
					case 0 -> new Vec3(across, 0.1, -1);
					case 1 -> new Vec3(1, 0.1, across);
					case 2 -> new Vec3(-across, 0.1, 1);
					default -> new Vec3(-1, 0.1, -across);
				});
			}
			if (zone.kind == Kind.AIR || zone.kind == Kind.MIST) {
				// Spreads twelve points over a sphere: z runs evenly from -11/12 to 11/12, and
				// each point turns by the golden angle of about 2.4 radians.
				double z = -1 + 2 * (i + 0.5) / 12;
				double ring = Math.sqrt(1 - z * z);
				double golden = i * 2.399963229728653;
				position = zone.center.add(Math.cos(golden) * ring * zone.radius, z * zone.radius,
						Math.sin(golden) * ring * zone.radius);
			}
			if (zone.kind == Kind.GUARD) {
				// Draws a wall 0.8 ahead of the owner: four columns at -1.05, -0.35, 0.35 and 1.05
				// along the perpendicular, and three rows at heights 0.30, 0.95 and 1.60.
				Vec3 right = new Vec3(-zone.direction.z, 0, zone.direction.x);
				position = zone.center.add(zone.direction.scale(0.8))
						.add(right.scale((i % 4 - 1.5) * 0.70))
						.add(0, 0.30 + i / 4 * 0.65, 0);
			}
			zone.level.sendParticles(particle, position.x, position.y, position.z, 1, 0, 0, 0, 0);
		}
	}

	public static boolean air(ServerPlayer player) {
		for (Zone zone : ZONES)
			if (zone.kind == Kind.AIR && zone.live() && player.isInWater() && zone.contains(player)
					&& zone.accepts(player))
				return true;
		return false;
	}

	public static int cushion(ServerPlayer player, int damage) {
		if (damage <= 0)
			return damage;
		for (Zone zone : ZONES)
			if (zone.kind == Kind.CUSHION && zone.live() && zone.contains(player)
					&& !zone.used.contains(player.getUUID()) && zone.accepts(player)) {
				zone.used.add(player.getUUID());
				// Cuts the damage by half rounded up, with at most 4 removed: 5 becomes 2, 10
				// becomes 6, and 1 becomes 0. Each player gets this once per zone.
				return damage - Math.min(4, (int) Math.ceil(damage * 0.5));
			}
		return damage;
	}

	public static boolean guardAllowance(ServerPlayer player) {
		int tick = player.level().getServer().getTickCount();
		// Charges at most 50 per player per server tick; repeat calls in the same tick reuse the
		// cached result and do not charge again.
		if (GUARD_TICK.getOrDefault(player, -1) != tick) {
			GUARD_TICK.put(player, tick);
			boolean paid = CompanionBudget.remaining(player, CompanionBudget.Pool.GUARD) >= 50;
			if (paid)
				CompanionBudget.spend(player, CompanionBudget.Pool.GUARD, 50);
			GUARD_FULL.put(player, paid);
		}
		return GUARD_FULL.getOrDefault(player, false);
	}

	/**
	 * Returns the fraction of damage to block: 0.40 if the guard budget was paid this tick,
	 * otherwise 0.25. It returns 0 for damage with no source position.
	 */
	public static float guard(ServerPlayer player, DamageSource source) {
		Vec3 origin = source.getSourcePosition();
		if (origin == null)
			return 0;
		for (Zone zone : ZONES)
			if (zone.kind == Kind.GUARD && zone.live() && zone.contains(player) && zone.accepts(player)
					&& !(player.position().subtract(zone.center).dot(zone.direction) > 0.80)
					&& !(origin.subtract(player.position()).normalize().dot(zone.direction) < 0.25)
					&& CompanionWorld.line(zone.owner, player.getBoundingBox().getCenter()))
				return guardAllowance(player) ? 0.40f : 0.25f;
		return 0;
	}

	public static void wind(ServerPlayer player, Vec3 direction) {
		for (Zone zone : ZONES)
			if (zone.level == player.level() && zone.live() && zone.movable() && inCone(player, zone.center, 6)
					&& CompanionWorld.line(player, zone.center))
				zone.velocity = direction.scale(0.45);
	}

	public static boolean inCone(ServerPlayer player, Vec3 target, double range) {
		Vec3 delta = target.subtract(player.getEyePosition());
		// A dot product of at least 0.65 with the look vector is a cone with a half-angle of about
		// 49 degrees.
		return delta.lengthSqr() <= range * range && delta.normalize().dot(player.getLookAngle()) >= 0.65;
	}
}
