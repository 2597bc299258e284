/*
 * Turns the player's aim and inventory into deferred companion actions. Targets come from rays
 * cast from the player and are filtered by per-kind permission checks. Costs such as food, wool,
 * potions and movement budget are verified when the action is prepared, but only paid inside the
 * returned Runnable. Item costs go through a CompanionInventory.Plan that commits on run. The
 * actual effects are handed to CompanionZones, CompanionEffects, CompanionFlight and
 * CompanionInventory.
 */
package fr.ixrerix.sanctuary.companion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

// Companion actions: each checks its preconditions and returns either a prepared action or a refusal reason.
public final class CompanionGestures {
	private CompanionGestures() {}

	/**
	 * The aim point is the ray hit moved 0.2 out of the struck face, or the point at full range
	 * when nothing is hit. It is null when that point is unloaded or effect permission is denied.
	 */
	public static Vec3 point(ServerPlayer p, double range, boolean water) {
		BlockHitResult hit = CompanionWorld.block(p, range, water);
		Vec3 at = hit == null ? p.getEyePosition().add(p.getLookAngle().scale(range))
				: hit.getLocation().add(Vec3.atLowerCornerOf(hit.getDirection().getUnitVec3i()).scale(.2));
		return CompanionWorld.loaded(p.level(), p.position(), at) && CompanionWorld.permitted(p, BlockPos.containing(at), "effect") ? at : null;
	}
	/**
	 * For AIR zones the ray is recast to include fluids. When it strikes water, the point is moved
	 * 0.2 into the water instead of out of it.
	 */
	public static CompanionActions.Prepared zone(ServerPlayer p, CompanionZones.Kind kind, double range, double radius, int ticks) {
		Vec3 at = point(p, range, kind == CompanionZones.Kind.AIR);
		if (kind == CompanionZones.Kind.AIR) {
			BlockHitResult water = CompanionWorld.block(p, range, true);
			if (water != null && p.level().getFluidState(water.getBlockPos()).is(FluidTags.WATER)) {
				Vec3 inside = water.getLocation().subtract(water.getDirection().getUnitVec3().scale(.2));
				at = CompanionWorld.loaded(p.level(), p.position(), inside) && CompanionWorld.permitted(p, BlockPos.containing(inside), "effect") ? inside : null;
			}
		}
		// Copied to an effectively final local for the lambda, since at is reassigned above.
		Vec3 center = at;
		if (at == null) return CompanionActions.Prepared.no("blocked");
		// An AIR zone whose point is not in water, such as one aimed at dry ground, is refused.
		if (kind == CompanionZones.Kind.AIR && !p.level().getFluidState(BlockPos.containing(at)).is(FluidTags.WATER))
			return CompanionActions.Prepared.no("need_water");
		return CompanionActions.Prepared.yes(() -> CompanionZones.add(p, kind, center, radius, ticks));
	}
	/**
	 * Needs the top face of a permitted block within 6 blocks, plus one wool. The wool is only
	 * removed when the action runs, and the cushion lasts 160 ticks just above the surface.
	 */
	public static CompanionActions.Prepared cushion(ServerPlayer p) {
		BlockHitResult hit = CompanionWorld.block(p, 6, false);
		if (hit == null || hit.getDirection() != Direction.UP || !CompanionWorld.permitted(p, hit.getBlockPos(), "support"))
			return CompanionActions.Prepared.no("need_support");
		CompanionInventory.Plan plan = new CompanionInventory.Plan(p);
		if (!plan.take(s -> s.is(ItemTags.WOOL), 1)) return CompanionActions.Prepared.no("need_wool");
		Vec3 at = hit.getLocation().add(0, .02, 0);
		return CompanionActions.Prepared.yes(() -> { plan.commit(); CompanionZones.add(p, CompanionZones.Kind.CUSHION, at, 1, 160); });
	}
	/**
	 * Targets the aimed eligible player within 6 blocks, or the caster otherwise. The amount is
	 * the smallest of 20% of max health, missing health and the target's remaining health budget.
	 * For example, max 20, health 15 and budget 10 give min(4, 5, 10) = 4. It costs the caster one
	 * food level when the action runs.
	 */
	public static        CompanionActions.Prepared heal(ServerPlayer p) {
		LivingEntity looked = CompanionWorld.aimed(p, 6, e -> e instanceof ServerPlayer candidate && CompanionZones.eligible(p, candidate));
		ServerPlayer target = looked instanceof ServerPlayer player ? player : p;
		float amount = (float) Math.min(target.getMaxHealth() * .2,
				Math.min(target.getMaxHealth() - target.getHealth(), CompanionBudget.remaining(target, CompanionBudget.Pool.HEALTH)));
		if (amount <= .00001 || CompanionEffects.has(target, CompanionEffects.Kind.HEAL)) return CompanionActions.Prepared.no("no_effect");
		if (p.getFoodData().getFoodLevel() < 1) return CompanionActions.Prepared.no("need_food");
		return CompanionActions.Prepared.yes(() -> { p.getFoodData().setFoodLevel(p.getFoodData().getFoodLevel() - 1);
			CompanionEffects.add(p, target, CompanionEffects.Kind.HEAL, 80, amount); });
	}
	/**
	 * Accepts only a potion item held in the main hand whose every effect is beneficial. The
	 * effects are copied, so the mist keeps them after the stack is used.
	 */
	public static       CompanionActions.Prepared potion(ServerPlayer p) {
		ItemStack chosen = p.getMainHandItem();
		PotionContents contents = chosen.get(DataComponents.POTION_CONTENTS);
		if (!chosen.is(Items.POTION) || contents == null || !contents.hasEffects())
			return CompanionActions.Prepared.no("need_potion");
		ArrayList<MobEffectInstance> effects = new ArrayList<>();
		contents.getAllEffects().forEach(e -> effects.add(new MobEffectInstance(e)));
		if (effects.stream().anyMatch(e -> e.getEffect().value().getCategory() != MobEffectCategory.BENEFICIAL))
			return CompanionActions.Prepared.no("need_beneficial");
		Vec3 at = point(p, 4, false);
		if (at == null) return CompanionActions.Prepared.no("blocked");
		CompanionInventory.Plan plan = new CompanionInventory.Plan(p);
		// The plan removes one stack matching the held potion's item and components, and must also
		// fit a glass bottle in return.
		if (!plan.take(s -> ItemStack.isSameItemSameComponents(s, chosen), 1)) return CompanionActions.Prepared.no("need_potion");
		if (!plan.give(new ItemStack(Items.GLASS_BOTTLE))) return CompanionActions.Prepared.no("no_space");
		return CompanionActions.Prepared.yes(() -> { plan.commit(); CompanionZones.add(p, CompanionZones.Kind.MIST, at, 1.5, 120, effects); });
	}
	/**
	 * The zone is centred on the player's position at the moment the action runs, not when it is
	 * prepared.
	 */
	public static   CompanionActions.Prepared guard(ServerPlayer p) { return CompanionActions.Prepared.yes(() -> CompanionZones.add(p, CompanionZones.Kind.GUARD, p.position(), 3, 80)); }
	/**
	 * Riding or carrying an entity refuses any jump. Non-rabbit jumps also need the durable check,
	 * and rabbit jumps are refused once the budget's rabbit flag is set.
	 */
	public static          CompanionActions.Prepared jump(ServerPlayer p, boolean rabbit) {
		if (p.isPassenger() || p.isVehicle()) return CompanionActions.Prepared.no("need_ground");
		if (!rabbit && !CompanionBudget.durable(p)) return CompanionActions.Prepared.no("need_ground");
		CompanionBudget.State budget = CompanionBudget.state(p);
		if (budget == null || rabbit && budget.rabbit()) return CompanionActions.Prepared.no("flight_spent");
		// Non-rabbit jumps and a steep upward look lift straight up; otherwise the jump is purely horizontal.
		boolean up = !rabbit || p.getXRot() < -45;
		// The room left is 8 minus budget.horizontal() and 4 minus budget.vertical(). An up jump
		// takes up to 2 vertical and 0 horizontal. A forward jump takes up to 3 horizontal and 0.5
		// vertical, so with 6.5 used it gets min(3, 1.5) = 1.5.
		double horizontal = Math.min(up ? 0 : 3, 8 - budget.horizontal());
		double vertical = Math.min(up ? 2 : .5, 4 - budget.vertical());
		if (up ? vertical < .1 : horizontal < .1) return CompanionActions.Prepared.no("flight_spent");
		Vec3 direction = new Vec3(p.getLookAngle().x, 0, p.getLookAngle().z).normalize();
		// Probes 0.4 ahead (or straight above for up jumps) and at most 0.3 higher before offering
		// the jump.
		Vec3 check = p.position().add(direction.scale(up ? 0 : .4)).add(0, Math.min(.3, vertical), 0);
		if (!CompanionWorld.path(p, check)) return CompanionActions.Prepared.no("blocked");
		// The budget is charged when the action runs, and the launch happens only if that charge
		// succeeds.
		return CompanionActions.Prepared.yes(() -> { if (CompanionBudget.movement(p, horizontal, vertical, rabbit))
			CompanionFlight.launch(p, direction, horizontal, vertical); });
	}
	// Projectiles already redirected once are not deflected again.
	private static final Set<Projectile> DEFLECTED =
			Collections.newSetFromMap(new WeakHashMap<>());
	/**
	 * Looking down by more than 60 degrees turns the gust into a non-rabbit jump.
	 */
	public static CompanionActions.Prepared wind(ServerPlayer p) {
		if (p.getXRot() > 60) return jump(p, false);
		// The direction is captured at preparation, so the gust follows the look direction from
		// that moment.
		Vec3 direction = p.getLookAngle();
		return CompanionActions.Prepared.yes(() -> {
			int count = 0;
			// Up to 4 enemies in the 6-block cone, excluding players and bosses, are each pushed 2
			// blocks.
			for (LivingEntity target : CompanionWorld.targets(p, 6, 32, e -> CompanionWorld.enemy(p, e) && CompanionZones.inCone(p, e.getBoundingBox().getCenter(), 6), true)) {
				if (target instanceof Player || CompanionWorld.boss(target)) continue;
				CompanionFlight.push(p, target, direction, 2);
				if (++count == 4) break;
			}
			// Up to 16 free items in the cone are flung at 0.4 along the gust.
			for (ItemEntity item : p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(6),
					e -> CompanionWork.free(p, e) && CompanionZones.inCone(p, e.position(), 6)).stream().limit(16).toList()) {
				item.setDeltaMovement(direction.scale(.4)); item.syncVelocity = true;
			}
			for (Projectile shot : p.level().getEntitiesOfClass(Projectile.class,
					p.getBoundingBox().inflate(6), e -> !DEFLECTED.contains(e) && CompanionZones.inCone(p, e.position(), 6) && CompanionWorld.line(p, e.position())).stream().limit(16).toList()) {
				// The limit of 16 is applied before this type filter, so fewer than 16 may be
				// deflected. Speed is kept and only the heading changes.
				if (!(shot instanceof AbstractArrow) && !(shot instanceof CompanionProjectile)) continue;
				double speed = shot.getDeltaMovement().length();
				if (speed < .01) continue; // projectiles that are barely moving are left alone
				// Recorded before redirecting so that later gusts skip it. Weak keys let discarded
				// projectiles drop out of the set.
				DEFLECTED.add(shot);
				shot.setDeltaMovement(direction.scale(speed)); shot.syncVelocity = true;
			}
			CompanionZones.wind(p, direction);
			// Emits one gust particle per block along the first 6 blocks of the look ray.
			for (int i = 1; i <= 6; ++i) { Vec3 at = p.getEyePosition().add(direction.scale(i));
				p.level().sendParticles(ParticleTypes.GUST, at.x, at.y, at.z, 1, 0, 0, 0, 0); }
		});
	}
	// Resolves the container at pos, or null when it is protected, locked or not a supported container.
	public static Container container(ServerPlayer p, BlockPos pos) {
		if (!CompanionWorld.permitted(p, pos, "container")) return null;
		BlockState state = p.level().getBlockState(pos);
		BlockEntity be = p.level().getBlockEntity(pos);
		if (be instanceof BaseContainerBlockEntity locked && locked.isLocked()) return null;
		if (state.getBlock() instanceof ChestBlock chest) {
			// Both halves of a double chest must be permitted and unlocked.
			BlockPos pair = state.getValue(ChestBlock.TYPE) == ChestType.SINGLE ? pos : pos.relative(ChestBlock.getConnectedDirection(state));
			// For a single chest, pair equals pos, so this repeats the checks already made on pos.
			return CompanionWorld.permitted(p, pair, "container") && !(p.level().getBlockEntity(pair) instanceof BaseContainerBlockEntity pairLocked &&
					pairLocked.isLocked()) ? ChestBlock.getContainer(chest, state, p.level(), pos, false) : null;
		}
		// Apart from chests, only barrels and shulker boxes are accepted. Any other block entity
		// gives null.
		return be instanceof BarrelBlockEntity || be instanceof ShulkerBoxBlockEntity ? (Container) be : null;
	}
	public static    CompanionActions.Prepared unload(ServerPlayer p) {
		BlockHitResult hit = CompanionWorld.block(p, p.blockInteractionRange(), false);
		if (hit == null) return CompanionActions.Prepared.no("need_chest");
		// Even a refused (null) container is passed on here. Any null Runnable from transfer is
		// reported as no_space.
		Runnable transfer = CompanionInventory.transfer(p, container(p, hit.getBlockPos()), 18, true);
		return transfer == null ? CompanionActions.Prepared.no("no_space") : CompanionActions.Prepared.yes(transfer);
	}
	public static      CompanionActions.Prepared gather(ServerPlayer p) {
		Vec3 at = point(p, 4, false);
		if (at == null) return CompanionActions.Prepared.no("blocked");
		// The inflated box only prefilters candidates. The squared distance of at most 64 enforces
		// an 8-block radius, the 16 nearest items are kept, and the list is fixed at preparation
		// time.
		List<ItemEntity> items = p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(8),
				e -> e.distanceToSqr(p) <= 64 && CompanionWork.free(p, e)).stream()
				.sorted(Comparator.comparingDouble(p::distanceToSqr)).limit(16).toList();
		if (items.isEmpty()) return CompanionActions.Prepared.no("no_target");
		return CompanionActions.Prepared.yes(() -> CompanionFlight.gather(p, items, at));
	}
}
