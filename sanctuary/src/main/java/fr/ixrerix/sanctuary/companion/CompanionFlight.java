/*
 * Tracks movement tasks in one static list shared by every server in the process, and advances
 * them once per call to tick. Each task records the companion type and level its owner had when it
 * was added, and those are rechecked on every tick. launch moves the owner through an arc, push
 * slides a mob horizontally and gather pulls item entities toward a point. Each of these builds
 * its own stateful Step that sets entity velocities directly.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// Per-tick movement tasks owned by a player; a task ends when its step returns false, the owner changes level,
// or the owner's equipped companion changes.
public final class CompanionFlight {
	/**
	 * Return true to stay scheduled for the next tick, or false to end the task.
	 */
	public interface Step { boolean tick(); }
	private record Task(ServerPlayer owner, CompanionType type, ServerLevel level, Step step) {}
	/**
	 * tick only runs tasks whose level belongs to the given server, so each server advances only
	 * its own tasks.
	 */
	private static final List<Task> TASKS = new ArrayList<>();
	private CompanionFlight() {}

	public static void add(ServerPlayer p, Step task) { TASKS.add(new Task(p, CompanionService.equipped(p), p.level(), task)); }

	public static void tick(MinecraftServer server) {
		// The loop runs over a copy, so TASKS can be changed during iteration. The checks
		// short-circuit, so a step only runs once availability, level and companion all still
		// match.
		for (Task t : new ArrayList<>(TASKS))
			if (t.level.getServer() == server && (!CompanionService.available(t.owner) || t.owner.level() != t.level
					|| CompanionService.equipped(t.owner) != t.type || !t.step.tick())) TASKS.remove(t);
	}

	public static void cancel(ServerPlayer p) { TASKS.removeIf(t -> t.owner == p); }

	/**
	 * Adds the carrying_speed modifier amount to 1 and clamps the result to between 0.25 and 1.
	 * For example, -0.3 gives 0.7 and -0.9 gives 0.25. With no attribute or no modifier, the
	 * factor is 1.
	 */
	public static double loadFactor(LivingEntity entity) {
		AttributeInstance attribute = entity.getAttribute(Attributes.MOVEMENT_SPEED);
		AttributeModifier modifier = attribute == null ? null : attribute.getModifier(SanctuaryMod.id("carrying_speed"));
		return modifier == null ? 1.0 : Math.max(0.25, Math.min(1.0, 1.0 + modifier.amount()));
	}

	public static void launch(ServerPlayer p, Vec3 direction, double horizontal, double vertical) {
		Vec3 origin = p.position();
		add(p, new Step() {
			// previous starts at origin, so the first tick also counts any movement made since
			// launch was called.
			int ticks; boolean flying; double travelled; Vec3 previous = origin;
			@Override public boolean tick() {
				travelled += p.position().subtract(previous).horizontalDistance(); previous = p.position();
				// The task ends after 24 ticks, on a wall hit, or on landing after having left the
				// ground. The flying flag keeps the first tick from ending while the player is
				// still standing.
				if (++ticks > 24 || p.horizontalCollision || flying && p.onGround()) return false;
				flying |= !p.onGround();
				double left = horizontal - travelled, rise = vertical - (p.getY() - origin.y);
				// On the first tick this sets the upward kick: 0.6 when the rise is at least one
				// block, otherwise 0.28. Later ticks keep the current vertical velocity, so
				// gravity shapes the arc.
				double y = ticks == 1 ? vertical >= 1 ? .6 : .28 : p.getDeltaMovement().y;
				// Upward speed is capped at the rise still left. For example, rise 0.2 with y 0.5
				// gives 0.2, and rise 0.04 stops the ascent.
				if (rise <= .05 && y > 0) y = 0; else if (y > 0 && y > rise) y = Math.max(0, rise);
				// For example, a load factor of 0.5 with 1.0 left gives min(0.19, 1.0) = 0.19.
				double speed = Math.min(.38 * loadFactor(p), Math.max(0, left));
				Vec3 v = direction.scale(speed).add(0, y, 0);
				// On a blocked path the horizontal motion is dropped and only downward velocity is
				// kept.
				if (!CompanionWorld.path(p, p.position().add(v))) v = new Vec3(0, Math.min(0, y), 0);
				p.setDeltaMovement(v); p.syncVelocity = true;
				// The task continues while horizontal distance remains or the player is still
				// rising.
				return left > .01 || y > 0;
			}
		});
	}

	public static void push(ServerPlayer p, LivingEntity target, Vec3 direction, double distance) {
		Vec3 origin = target.position();
		add(p, new Step() {
			int age;
			@Override public boolean tick() {
				if (!target.isAlive() || target.level() != p.level() || ++age > 8 || target.position().distanceToSqr(origin) >= distance * distance || target.horizontalCollision) return false;
				// Speed shrinks as the target nears the limit. For example, with distance 2 and
				// 1.8 covered, it moves 0.2.
				Vec3 v = direction.scale(Math.min(.32, Math.max(0, distance - target.position().distanceTo(origin))));
				// Permission is re-checked at the target's current position every tick.
				if (!CompanionWorld.permitted(p, target.blockPosition(), "attack")) return false;
				target.setDeltaMovement(v.x, target.getDeltaMovement().y, v.z);
				target.syncVelocity = true;
				return true;
			}
		});
	}

	public static void gather(ServerPlayer p, List<ItemEntity> items, Vec3 at) {
		add(p, new Step() {
			int age;
			@Override public boolean tick() {
				// Gives up after 60 ticks even if some items are still moving.
				if (++age > 60) return false;
				boolean moving = false;
				// Items that fail the free or loaded check are skipped for this tick only.
				for (ItemEntity item : items) if (CompanionWork.free(p, item) && CompanionWorld.loaded(p.level(), item.position(), at)) {
					BlockHitResult ray = p.level().clip(new ClipContext(item.position(), at, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, item));
					// Only items with a clear line to at are pulled.
					if (ray.getType() != HitResult.Type.MISS) continue;
					Vec3 d = at.subtract(item.position());
					// Within 0.3 blocks (0.09 squared) the item is stopped. Otherwise it moves at
					// up to 0.3 per tick, and slower when closer.
					if (d.lengthSqr() < .09) item.setDeltaMovement(Vec3.ZERO);
					else { item.setDeltaMovement(d.normalize().scale(Math.min(.3, d.length()))); item.syncVelocity = true; moving = true; }
				}
				// The task ends on the first tick in which no item was pushed.
				return moving;
			}
		});
	}
}
