/*
 * Prepares cooperative companion actions. Each public method checks the player, the world and the
 * shared budget ledgers, then returns a Prepared value that either names a refusal reason or
 * carries a runnable that applies the effect when run. The movement powers cap travel by what is
 * left of the horizontal allowance of 8 and the vertical allowance of 4, charge the ledgers only
 * inside the runnable, and then register a per-tick Step with CompanionFlight that pushes the
 * entity until a stop condition holds. The other actions create zones and markers, move items, or
 * feed allies through an inventory plan that is committed only on run.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.progression.ProgressEffects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Group and mount powers sharing the companion ledgers and progression. */
public final class CompanionCooperation {
	private CompanionCooperation() {
	}

	/** Carries the mount and its riders, charging each rider's own flight ledger. */
	public static CompanionActions.Prepared mountedRush(ServerPlayer p, double horizontal, double vertical) {
		// The player is either the root itself, when not riding anything, or must be the one
		// controlling the root vehicle.
		Entity root = p.getRootVehicle();
		if (root != p && root.getControllingPassenger() != p)
			return CompanionActions.Prepared.no("need_mount");
		if (!CompanionBudget.durable(p))
			return CompanionActions.Prepared.no("need_ground");
		CompanionBudget.State budget = CompanionBudget.state(p);
		if (budget == null)
			return CompanionActions.Prepared.no("unavailable");
		// Walks the passenger tree breadth-first from the root and collects every player on it, p
		// included. A fifth player found is refused at once, so a horse carrying p and four others
		// fails.
		List<ServerPlayer> riders = new ArrayList<>();
		ArrayDeque<Entity> queue = new ArrayDeque<>();
		queue.add(root);
		while (!queue.isEmpty()) {
			Entity rider = queue.removeFirst();
			if (rider instanceof ServerPlayer player)
				riders.add(player);
			queue.addAll(rider.getPassengers());
			if (riders.size() > 4)
				return CompanionActions.Prepared.no("refused");
		}
		// Example: with horizontal 3 and 6.5 already used, travel is 1.5. Lift never exceeds 1 and
		// never exceeds the vertical amount left.
		double travel = Math.min(horizontal, 8.0 - budget.horizontal());
		double lift = Math.min(1.0, 4.0 - budget.vertical());
		// Every rider must have room in their own ledger, so the shared range and height shrink to
		// the smallest remaining allowance among them.
		for (ServerPlayer rider : riders) {
			CompanionBudget.State rider_budget = CompanionBudget.state(rider);
			if (rider_budget == null)
				return CompanionActions.Prepared.no("unavailable");
			travel = Math.min(travel, 8.0 - rider_budget.horizontal());
			lift = Math.min(lift, 4.0 - rider_budget.vertical());
		}
		// These are copied into effectively final locals so the runnable and the Step can capture
		// them.
		double range = travel;
		double height = lift;
		if (range < 0.1)
			return CompanionActions.Prepared.no("flight_spent");
		Vec3 direction = new Vec3(p.getLookAngle().x, 0.0, p.getLookAngle().z).normalize();
		Vec3 origin = root.position();
		// The clearance probe is taken 0.4 ahead of the player, not ahead of the mount.
		if (!CompanionWorld.path(p, p.position().add(direction.scale(0.4))))
			return CompanionActions.Prepared.no("blocked");
		return CompanionActions.Prepared.yes(() -> {
			// Each rider is charged the same range and height. The exception fires if a ledger
			// changed between validation and running.
			for (ServerPlayer rider : riders)
				if (!CompanionBudget.movement(rider, range, height, false))
					throw new IllegalStateException("Validated rider budget changed");
			CompanionFlight.add(p, new CompanionFlight.Step() {
				private int age;

				public boolean tick() {
					// The push stops after 20 ticks, on death or a level change, once the full
					// range is covered, or on a horizontal collision.
					double gained = root.position().subtract(origin).horizontalDistance();
					if (++age > 20 || !root.isAlive() || root.level() != p.level() || gained >= range
							|| root.horizontalCollision)
						return false;
					// Only the first tick applies the requested launch speed. Later ticks keep the
					// entity's own vertical velocity, so it falls naturally.
					double y = age == 1 ? vertical : root.getDeltaMovement().y;
					// Once the mount has risen the allowed height above its origin, it may only
					// descend.
					if (root.getY() - origin.y >= height)
						y = Math.min(0.0, y);
					// Each tick moves at most 0.5 times the load factor and never past the
					// remaining range. For example, range 1.5 with 1.2 already covered gives a 0.3
					// step.
					Vec3 movement = direction.scale(Math.min(0.5 * CompanionFlight.loadFactor(p),
							range - gained)).add(0.0, y, 0.0);
					if (CompanionWorld.permitted(p, root.blockPosition(), "move")
							&& p.level().noBlockCollision(root, root.getBoundingBox().move(movement))) {
						root.setDeltaMovement(movement);
						// Marks the velocity for syncing so clients see the push.
						root.syncVelocity = true;
						return true;
					}
					return false;
				}
			});
		});
	}

	/**
	 * Dashes along the full look vector while swimming. The horizontal and the upward parts are
	 * charged separately against the ledger.
	 */
	public static CompanionActions.Prepared waterDash(ServerPlayer p) {
		if (!p.isInWater() || !ProgressEffects.canSwim(p))
			return CompanionActions.Prepared.no("need_swimming");
		Vec3 direction = p.getLookAngle();
		CompanionBudget.State budget = CompanionBudget.state(p);
		if (budget == null)
			return CompanionActions.Prepared.no("unavailable");
		// Example: for a look vector with horizontal 0.6 and y 0.8, with 7 and 3.8 used, the caps
		// are 1/0.6 and 0.2/0.8, so distance is 0.25.
		double distance = 3.0;
		if (direction.horizontalDistance() > 0.0)
			distance = Math.min(distance,
					(8.0 - budget.horizontal()) / direction.horizontalDistance());
		if (direction.y > 0.0)
			distance = Math.min(distance, (4.0 - budget.vertical()) / direction.y);
		if (distance < 0.1)
			return CompanionActions.Prepared.no("flight_spent");
		double length = distance;
		if (!CompanionWorld.path(p, p.position().add(direction.scale(0.3))))
			return CompanionActions.Prepared.no("blocked");
		return CompanionActions.Prepared.yes(() -> {
			// Downward travel is not charged. If charging fails at run time, nothing happens and
			// no error is raised.
			if (!CompanionBudget.movement(p, length * direction.horizontalDistance(),
					Math.max(0.0, length * direction.y), false))
				return;
			Vec3 origin = p.position();
			CompanionFlight.add(p, new CompanionFlight.Step() {
				private int age;

				public boolean tick() {
					// The distance left is measured in a straight line from the start. Each tick
					// moves at most 0.35, for up to 15 ticks, while the player stays in water and
					// the path ahead is clear.
					double left = length - p.position().distanceTo(origin);
					if (++age > 15 || !p.isInWater() || left <= 0.0
							|| !CompanionWorld.path(p, p.position().add(direction.scale(0.3))))
						return false;
					p.setDeltaMovement(direction.scale(Math.min(0.35, left)));
					p.syncVelocity = true;
					return true;
				}
			});
			wake(p);
		});
	}

	/**
	 * For up to 100 ticks while the source is in water, each tick gives speed to nearby swimmers
	 * whose food level is above 6. Allies other than the source must be sneaking to qualify.
	 */
	public static void wake(ServerPlayer source) {
		Set<UUID> carried = new HashSet<>();
		carried.add(source.getUUID());
		CompanionFlight.add(source, new CompanionFlight.Step() {
			private int age;

			public boolean tick() {
				if (++age > 100 || !source.isInWater())
					return false;
				for (ServerPlayer target : CompanionWorld.allies(source, 3.0, 4, true)) {
					if (!target.isInWater() || !ProgressEffects.canSwim(target)
							|| target.getFoodData().getFoodLevel() <= 6 || target != source && !target.isShiftKeyDown())
						continue;
					// At most four distinct players, the source counted, are ever boosted by one
					// wake. Players already carried keep getting refreshed.
					if (!carried.contains(target.getUUID()) && carried.size() >= 4)
						continue;
					carried.add(target.getUUID());
					CompanionEffects.add(source, target, CompanionEffects.Kind.SPEED, 2, 0.2f);
				}
				if (age % 5 == 0)
					source.level().sendParticles(ParticleTypes.BUBBLE, source.getX(), source.getY() + 0.5,
							source.getZ(), 6, 0.5, 0.2, 0.5, 0.0);
				return true;
			}
		});
	}

	public static CompanionActions.Prepared bubble(ServerPlayer p) {
		LivingEntity aimed = CompanionWorld.aimed(p, 6.0,
				entity -> entity instanceof ServerPlayer ally && ally.isInWater()
						&& CompanionZones.eligible(p, ally));
		// Falls back to the player itself when no eligible ally in water is aimed at within 6
		// blocks.
		ServerPlayer target = aimed instanceof ServerPlayer ally ? ally : p;
		if (!target.isInWater())
			return CompanionActions.Prepared.no("need_water");
		// Example: max air 300, current 290 and 50 left in the AIR pool give min(30, 10, 50) = 10.
		int grant = (int) Math.min(30.0,
				Math.min(target.getMaxAirSupply() - target.getAirSupply(),
						CompanionBudget.remaining(target, CompanionBudget.Pool.AIR)));
		if (grant < 1)
			return CompanionActions.Prepared.no("no_effect");
		// Adds the amount that CompanionBudget.air returns, which is not necessarily the full
		// grant.
		return CompanionActions.Prepared.yes(() -> target.setAirSupply(target.getAirSupply()
				+ CompanionBudget.air(target, grant)));
	}

	public static CompanionActions.Prepared rally(ServerPlayer p, CompanionZones.Kind kind, int duration) {
		// The zone is centred on the player's position when the runnable runs, not when the action
		// was prepared.
		return CompanionActions.Prepared.yes(
				() -> CompanionZones.add(p, kind, p.position(), 3.0, duration));
	}

	public static CompanionActions.Prepared portal(ServerPlayer p) {
		// Refused while riding or carrying a passenger.
		if (p.isPassenger() || p.isVehicle())
			return CompanionActions.Prepared.no("need_ground");
		Vec3 destination = CompanionWorld.teleportDestination(p, 8);
		if (destination == null)
			return CompanionActions.Prepared.no("need_landing");
		// Both ends are fixed now, so the portal opens where the player stood when the action was
		// prepared.
		Vec3 origin = p.position();
		return CompanionActions.Prepared.yes(() -> {
			CompanionZones.Zone zone = CompanionZones.add(p, CompanionZones.Kind.PORTAL, origin, 1.0, 160);
			zone.destination = destination;
			for (ServerPlayer ally : CompanionWorld.allies(p, 16.0, 4, true)) {
				CompanionService.marker(ally, origin, -4750092, 160, "portal_enter");
				CompanionService.marker(ally, destination, -4750092, 160, "portal_exit");
			}
		});
	}

	public static CompanionActions.Prepared extraction(ServerPlayer p) {
		if (!p.isInWater())
			return CompanionActions.Prepared.no("need_water");
		// Only whether a water point is aimed at within 6 blocks matters here. The point itself is
		// not used further.
		Vec3 water = CompanionGestures.point(p, 6.0, true);
		if (water == null)
			return CompanionActions.Prepared.no("no_target");
		// Candidates are water blocks where the player's box fits, that lie more than one block
		// above the player's feet, and where moving is permitted. The first one returned becomes
		// the exit.
		List<BlockPos> candidates = CompanionWorld.scan(p, 6, 1,
				candidate -> p.level().getFluidState(candidate).is(FluidTags.WATER)
						&& p.level().noBlockCollision(p,
								p.getBoundingBox().move(Vec3.atBottomCenterOf(candidate).subtract(p.position())))
						&& candidate.getY() > p.getY() + 1.0
						&& CompanionWorld.permitted(p, candidate, "move"));
		if (candidates.isEmpty())
			return CompanionActions.Prepared.no("need_landing");
		Vec3 exit = Vec3.atBottomCenterOf(candidates.getFirst());
		return CompanionActions.Prepared.yes(() -> {
			CompanionZones.Zone zone = CompanionZones.add(p, CompanionZones.Kind.PORTAL, p.position(), 2.0, 120);
			zone.destination = exit;
			for (ServerPlayer ally : CompanionWorld.allies(p, 6.0, 4, true))
				CompanionService.marker(ally, zone.center, -8139030, 120, "portal_enter");
		});
	}

	public static CompanionActions.Prepared delivery(ServerPlayer p) {
		ItemStack selected = p.getOffhandItem();
		if (selected.isEmpty())
			return CompanionActions.Prepared.no("need_offhand");
		LivingEntity aimed = CompanionWorld.aimed(p, 3.0, entity -> entity instanceof ServerPlayer ally
				&& CompanionZones.eligible(p, ally)
				|| entity instanceof AbstractHorse horse && CompanionWork.owned(p, horse));
		// With nothing suitable aimed at, the destination is null. Any null plan from the transfer
		// is reported as no_space.
		Container destination = aimed instanceof ServerPlayer ally ? inventory(ally)
				: aimed instanceof AbstractHorse horse ? CompanionWork.mountStorage(horse) : null;
		Runnable delivery = CompanionInventory.transferSelected(p, destination, 9, false, selected);
		return delivery == null ? CompanionActions.Prepared.no("no_space") : CompanionActions.Prepared.yes(delivery);
	}

	/**
	 * Presents only the given player's listed inventory slots as a Container. Container index i
	 * maps to slots.get(i).
	 */
	private static Container inventory(ServerPlayer p) {
		List<Integer> slots = CompanionInventory.slots(p, false);
		return new Container() {
			@Override public int getContainerSize() { return slots.size(); }
			@Override public boolean isEmpty() {
				return slots.stream().allMatch(slot -> p.getInventory().getItem(slot).isEmpty());
			}
			@Override public ItemStack getItem(int slot) { return p.getInventory().getItem(slots.get(slot)); }
			@Override public ItemStack removeItem(int slot, int amount) {
				return p.getInventory().removeItem(slots.get(slot), amount);
			}
			@Override public ItemStack removeItemNoUpdate(int slot) {
				return p.getInventory().removeItemNoUpdate(slots.get(slot));
			}
			@Override public void setItem(int slot, ItemStack item) {
				p.getInventory().setItem(slots.get(slot), item);
			}
			@Override public void setChanged() {
				p.getInventory().setChanged();
				p.containerMenu.broadcastChanges();
			}
			@Override public boolean stillValid(Player ally) {
				// The view stays valid only while the owner is alive, within 3 blocks of the
				// viewer (9 squared), still accepts allies, and has the same slot list as when it
				// was wrapped.
				return p.isAlive() && p.distanceToSqr(ally) <= 9.0 && CompanionService.record(p) != null
						&& CompanionService.record(p).acceptAllies() && slots.equals(CompanionInventory.slots(p, false));
			}
			@Override public void clearContent() { for (int slot : slots) p.getInventory().setItem(slot, ItemStack.EMPTY); }
		};
	}

	public static CompanionActions.Prepared distribute(ServerPlayer p) {
		ItemStack selected = p.getOffhandItem();
		if (selected.isEmpty())
			return CompanionActions.Prepared.no("need_offhand");
		// Scans within the rounded-up interaction range, keeping visible containers whose centre
		// lies within that range of the eyes.
		List<BlockPos> candidates = CompanionWorld.scan(p, (int) Math.ceil(p.blockInteractionRange()), 4,
				candidate -> p.getEyePosition().distanceToSqr(Vec3.atCenterOf(candidate))
						<= Math.pow(p.blockInteractionRange(), 2)
						&& CompanionWorld.seesBlock(p, candidate)
						&& CompanionGestures.container(p, candidate) != null);
		// Refused unless at least one container could take part of the offhand stack.
		if (candidates.stream().noneMatch(candidate -> CompanionInventory.transferSelected(p,
				CompanionGestures.container(p, candidate), 9, true, selected) != null))
			return CompanionActions.Prepared.no("no_space");
		return CompanionActions.Prepared.yes(() -> {
			for (BlockPos candidate : candidates) {
				// Transfers are re-planned per container at run time, since earlier deliveries
				// change the stack. Containers that no longer fit are skipped.
				Runnable delivery = CompanionInventory.transferSelected(p, CompanionGestures.container(p, candidate),
						9, true, selected);
				if (delivery != null)
					delivery.run();
			}
		});
	}

	public static CompanionActions.Prepared soups(ServerPlayer p) {
		ItemStack held = p.getMainHandItem();
		FoodProperties food = held.get(DataComponents.FOOD);
		if (food == null || !(held.is(Items.MUSHROOM_STEW) || held.is(Items.BEETROOT_SOUP)
				|| held.is(Items.RABBIT_STEW)))
			return CompanionActions.Prepared.no("need_stew");
		CompanionInventory.Plan inventory = new CompanionInventory.Plan(p);
		List<ServerPlayer> targets = new ArrayList<>();
		// For each ally below their food capacity, the plan takes one matching stew and returns
		// one bowl. Running out of stew stops the loop, while a bowl with no room fails the whole
		// action.
		for (ServerPlayer ally : CompanionWorld.allies(p, 4.0, 4, true)) {
			if (ally.getFoodData().getFoodLevel() >= ProgressEffects.foodCapacity(ally.getFoodData()))
				continue;
			if (!inventory.take(stack -> ItemStack.isSameItemSameComponents(stack, held), 1))
				break;
			if (!inventory.give(new ItemStack(Items.BOWL)))
				return CompanionActions.Prepared.no("no_space");
			targets.add(ally);
		}
		if (targets.isEmpty())
			return CompanionActions.Prepared.no("no_effect");
		return CompanionActions.Prepared.yes(() -> {
			// The planned inventory changes are applied before anyone is fed.
			inventory.commit();
			for (ServerPlayer ally : targets) {
				ally.getFoodData().eat(food);
				// Food is clamped to the capacity set by progression, which may lie below the
				// usual maximum.
				ally.getFoodData().setFoodLevel(Math.min(ally.getFoodData().getFoodLevel(),
						ProgressEffects.foodCapacity(ally.getFoodData())));
			}
		});
	}

	public static CompanionActions.Prepared resuscitate(ServerPlayer p) {
		// A cure takes priority. Only when no cure can be prepared does the action fall back to a
		// heal.
		CompanionActions.Prepared cured = CompanionTrades.cure(p);
		if (cured.success())
			return cured;
		return CompanionGestures.heal(p);
	}

	public static CompanionActions.Prepared dragon(ServerPlayer p) {
		Vec3 direction = p.getLookAngle();
		// The look direction is fixed now, but the breath centre is computed 4 blocks ahead of the
		// eyes when the delayed runnable fires. A zone appears only if that point is in line of
		// sight and attacking there is permitted.
		return CompanionActions.delayed(p, 30,
				() -> {
					Vec3 center = p.getEyePosition().add(direction.scale(4.0));
					if (CompanionWorld.line(p, center) && CompanionWorld.permitted(p, BlockPos.containing(center),
							"attack"))
						CompanionZones.add(p, CompanionZones.Kind.BREATH, center, 3.0, 100);
				},
				() -> true);
	}
}
