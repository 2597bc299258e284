/*
 * Adjusts vanilla gameplay values for a server player according to the passive companion type
 * returned by CompanionService.passive. tick rebuilds transient attribute modifiers for a fixed
 * attribute list, clears rider modifiers on the mount the player controls, and every tenth player
 * tick hands periodic work to other companion classes. The other public hooks take a vanilla
 * quantity (exhaustion, saturation, air, effect duration, damage, knockback, mining speed) and
 * return the adjusted value; hurt records who hit whom for later calls. Shared state is two weak
 * maps keyed by player and a thread-local holding the stack set through consume, which
 * effectDuration and preserveMilk read; clear resets all of it for one player.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public final class CompanionPassives {
	/**
	 * Every attribute tick and clear manage; tick applies a bonus only for attributes in this
	 * list, and each listed attribute is reset to zero whenever the current type gives it no
	 * bonus.
	 */
	private static final List<Holder<Attribute>> ATTRS = List.of(Attributes.FALL_DAMAGE_MULTIPLIER,
			Attributes.SAFE_FALL_DISTANCE, Attributes.SNEAKING_SPEED, Attributes.MOVEMENT_SPEED,
			Attributes.BURNING_TIME);
	/**
	 * Mount the player controlled on the previous tick, remembered so its rider modifier can be
	 * reset after the player dismounts or switches mounts; weak keys let entries go once the
	 * player object is unreachable.
	 */
	private static final Map<ServerPlayer, LivingEntity> MOUNTS = new WeakHashMap<>();
	/**
	 * UUID of the last living entity that damaged each player, written by hurt and compared in
	 * incoming for the wolf damage bonus.
	 */
	private static final Map<ServerPlayer, UUID> LAST_ATTACKER = new WeakHashMap<>();
	/**
	 * Copy of the stack being consumed on the current thread; it is set only while a consume call
	 * is running.
	 */
	private static final ThreadLocal<ItemStack> CONSUMING = new ThreadLocal<>();

	private CompanionPassives() {
	}

	/**
	 * Returns ItemStack.EMPTY rather than null outside consume, so callers can call is on the
	 * result without a null check.
	 */
	public static ItemStack consuming() {
		ItemStack value = CONSUMING.get();
		return value == null ? ItemStack.EMPTY : value;
	}

	/**
	 * Stores a copy, so changes to the real stack during the action do not alter what the hooks
	 * see. The previous value is restored afterwards, so nested calls work, and the slot is
	 * removed when there was none before, so nothing is left behind on the thread.
	 */
	public static <T> T consume(ItemStack stack, SupplierWithResult<T> action) {
		ItemStack before = CONSUMING.get();
		CONSUMING.set(stack.copy());
		try {
			return action.get();
		} finally {
			if (before == null)
				CONSUMING.remove();
			else
				CONSUMING.set(before);
		}
	}

	public static void tick(ServerPlayer player) {
		CompanionType type = CompanionService.passive(player);
		Map<Holder<Attribute>, Double> bonuses = new HashMap<>();
		// With no passive type the map stays empty, so the loop below removes every passive
		// modifier.
		if (type != null)
			switch (type) {
				case CAT -> bonuses.put(Attributes.FALL_DAMAGE_MULTIPLIER, -0.20);
				case CHICKEN -> bonuses.put(Attributes.SAFE_FALL_DISTANCE, 1.0);
				case SLIME, SHEEP -> bonuses.put(Attributes.FALL_DAMAGE_MULTIPLIER, -0.15);
				case OCELOT, FOX -> bonuses.put(Attributes.SNEAKING_SPEED, 0.10);
				case MAGMA_CUBE, STRIDER, BLAZE -> bonuses.put(Attributes.BURNING_TIME, -0.20);
				case PHANTOM, HAPPY_GHAST, SHULKER -> bonuses.put(Attributes.FALL_DAMAGE_MULTIPLIER, -0.20);
				// The frog and bogged speed bonus is recomputed on every call, so it disappears on
				// the first call after the player leaves shallow water.
				case FROG, BOGGED -> {
					if (shallow(player))
						bonuses.put(Attributes.MOVEMENT_SPEED, 0.10);
				}
				default -> {
				}
			}
		// Safe fall distance gets a flat addition (one extra block); the other attributes use a
		// multiplier of the total, so -0.20 on a fall damage multiplier of 1.0 gives 0.8.
		for (Holder<Attribute> attribute : ATTRS)
			setAttribute(player, attribute, bonuses.getOrDefault(attribute, 0.0),
					attribute == Attributes.SAFE_FALL_DISTANCE);
		// A vehicle counts as a mount only when it is a LivingEntity and the player is its
		// controlling passenger; passengers who do not steer get null.
		LivingEntity previous = MOUNTS.get(player);
		LivingEntity mount = player.getVehicle() instanceof LivingEntity vehicle
				&& vehicle.getControllingPassenger() == player ? vehicle : null;
		// Both setMountSpeed calls pass 0.0, which removes this player's rider modifier from the
		// old mount and from the current one.
		if (previous != null && previous != mount)
			setMountSpeed(player, previous, 0.0);
		if (mount != null) {
			MOUNTS.put(player, mount);
			setMountSpeed(player, mount, 0.0);
		} else
			MOUNTS.remove(player);
		// Attribute and mount cleanup runs before this return, so stale modifiers are removed even
		// after the companion goes away.
		if (type == null)
			return;
		// Uses the player's own tick counter, so periodic work runs on one tick in ten per player.
		if (player.tickCount % 10 == 0) {
			switch (type) {
				case ALLAY -> CompanionWork.pickupChosen(player, 3.0);
				case COPPER_GOLEM, SILVERFISH, SNIFFER, TROPICAL_FISH, ENDERMAN, VEX ->
					CompanionQueries.inspect(player, type);
				case PARROT, CREEPER, WARDEN, ZOMBIFIED_PIGLIN -> CompanionQueries.alert(player, type);
				case VILLAGER, WANDERING_TRADER, PIGLIN, ZOMBIE_VILLAGER, TRADER_LLAMA ->
					CompanionTrades.observe(player, type);
				default -> {
				}
			}
		}
	}

	/**
	 * One modifier per attribute, all sharing the id companion/passive. A positive movement speed
	 * bonus is dropped when the SPEED effect already gives at least as much; otherwise
	 * CompanionEffects.speedRemainder works out the value to apply. If the amount is unchanged the
	 * existing modifier is kept; a value of zero leaves the attribute with no modifier.
	 */
	private static void setAttribute(LivingEntity player, Holder<Attribute> attribute, double value, boolean add) {
		if (attribute == Attributes.MOVEMENT_SPEED && value > 0)
			value = CompanionEffects.value(player, CompanionEffects.Kind.SPEED) >= value ? 0
					: CompanionEffects.speedRemainder(player, value);
		AttributeInstance instance = player.getAttribute(attribute);
		if (instance == null)
			return;
		Identifier id = SanctuaryMod.id("companion/passive");
		AttributeModifier previous = instance.getModifier(id);
		// Exact double comparison works here because the amounts are the same constants every
		// call.
		if (previous != null && previous.amount() == value)
			return;
		instance.removeModifier(id);
		if (value != 0)
			instance.addTransientModifier(new AttributeModifier(id, value,
					add ? AttributeModifier.Operation.ADD_VALUE : AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	/**
	 * The modifier id includes the rider's UUID, so each player's modifier on a shared mount is
	 * separate. The amount becomes zero when the mount's SPEED effect value is at least as large.
	 */
	private static void setMountSpeed(ServerPlayer player, LivingEntity mount, double amount) {
		AttributeInstance attribute = mount.getAttribute(Attributes.MOVEMENT_SPEED);
		if (attribute == null)
			return;
		Identifier id = SanctuaryMod.id("companion/rider_" + player.getUUID());
		AttributeModifier old = attribute.getModifier(id);
		if (CompanionEffects.value(mount, CompanionEffects.Kind.SPEED) >= amount)
			amount = 0;
		if (old != null && old.amount() == amount)
			return;
		attribute.removeModifier(id);
		if (amount != 0)
			attribute.addTransientModifier(
					new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
	}

	/**
	 * Resets every managed attribute to zero, strips the rider modifier from the remembered mount
	 * and forgets the player's last attacker.
	 */
	public static void clear(ServerPlayer player) {
		for (Holder<Attribute> a : ATTRS)
			setAttribute(player, a, 0.0, a == Attributes.SAFE_FALL_DISTANCE);
		LivingEntity mount = MOUNTS.remove(player);
		if (mount != null)
			setMountSpeed(player, mount, 0.0);
		LAST_ATTACKER.remove(player);
	}

	/**
	 * Shallow means standing on the ground inside water with the head still above the surface.
	 */
	private static boolean shallow(Player player) {
		return player.onGround() && player.isInWater() && !player.isUnderWater();
	}

	/**
	 * Checks the four horizontal neighbours of the player's block for leaves or flowers, skipping
	 * positions whose chunk is not loaded.
	 */
	private static boolean vegetation(ServerPlayer player) {
		for (Direction d : Direction.Plane.HORIZONTAL) {
			BlockPos pos = player.blockPosition().relative(d);
			if (player.level().hasChunkAt(pos)
					&& (player.level().getBlockState(pos).is(BlockTags.LEAVES)
							|| player.level().getBlockState(pos).is(BlockTags.FLOWERS)))
				return true;
		}
		return false;
	}

	/**
	 * Only sprinting exhaustion is scaled: 0.1 becomes 0.09 for donkey or horse and 0.085 for
	 * camel, or for camel husk when out of water.
	 */
	public static float sprintExhaustion(ServerPlayer player, float amount) {
		if (!player.isSprinting())
			return amount;
		CompanionType type = CompanionService.passive(player);
		if (type == CompanionType.DONKEY || type == CompanionType.HORSE)
			return amount * 0.9f;
		if (type == CompanionType.CAMEL)
			return amount * 0.85f;
		if (type == CompanionType.CAMEL_HUSK && !player.isInWater())
			return amount * 0.85f;
		return amount;
	}

	/**
	 * Gives 10% more saturation: any item with a food component for pig, mushroom stew for
	 * mooshroom, cake for panda.
	 */
	public static float saturation(ServerPlayer player, ItemStack food, float saturation) {
		CompanionType type = CompanionService.passive(player);
		boolean bonus = type == CompanionType.PIG && food.has(DataComponents.FOOD)
				|| type == CompanionType.MOOSHROOM && food.is(Items.MUSHROOM_STEW)
				|| type == CompanionType.PANDA && food.is(Items.CAKE);
		return saturation * (bonus ? 1.1f : 1.0f);
	}

	/**
	 * A gain or no change passes through unchanged. On a loss, a fraction is added to a fractional
	 * credit in the runtime state, and whole units are refunded. With cod losing 1 air per call,
	 * credit grows by 0.1 each time and roughly every tenth call refunds one point. The AIR effect
	 * or an air zone can cover more of the remaining loss through CompanionBudget, and the result
	 * never exceeds the earlier supply.
	 */
	public static int airLoss(ServerPlayer player, int before, int after) {
		if (after >= before)
			return after;
		CompanionType type = CompanionService.passive(player);
		// Cod, turtle and nautilus save 10%; skeleton horse saves 15% only while the player rides
		// something; any other type saves nothing.
		double fraction = type == CompanionType.COD ? 0.1 : (type == CompanionType.TURTLE ? 0.1
				: (type == CompanionType.NAUTILUS ? 0.1
						: (type == CompanionType.SKELETON_HORSE && player.isPassenger() ? 0.15 : 0)));
		CompanionService.Runtime state = CompanionService.runtime(player);
		state.airCredit += (before - after) * fraction;
		int saved = (int) state.airCredit;
		state.airCredit -= saved;
		int pending = Math.max(0, before - after - saved);
		if (CompanionEffects.has(player, CompanionEffects.Kind.AIR)
				|| CompanionZones.air(player))
			saved += CompanionBudget.air(player, pending);
		return Math.min(before, after + saved);
	}

	/**
	 * Tadpole adds 20% of any air gained through the same airCredit used by airLoss: gaining 4
	 * twice gives credit 0.8, then 1.6, so the second call adds 1 and keeps 0.6. The result is
	 * capped at maximum air.
	 */
	public static int airGain(ServerPlayer player, int before, int after) {
		if (CompanionService.has(player, CompanionType.TADPOLE) && after > before) {
			CompanionService.Runtime runtime = CompanionService.runtime(player);
			runtime.airCredit += (after - before) * 0.20;
			int extra = (int) runtime.airCredit;
			runtime.airCredit -= extra;
			return Math.min(player.getMaxAirSupply(), after + extra);
		}
		return after;
	}

	/**
	 * Each type matches at most one of the blocks below, so only one factor applies. Zero or
	 * negative durations pass through unchanged.
	 */
	public static int effectDuration(ServerPlayer player, MobEffectInstance effect) {
		int duration = effect.getDuration();
		if (duration < 1)
			return duration;
		Holder<MobEffect> kind = effect.getEffect();
		CompanionType type = CompanionService.passive(player);
		double factor = 1;
		if (type == CompanionType.CAVE_SPIDER && kind == MobEffects.POISON
				|| type == CompanionType.HUSK && kind == MobEffects.HUNGER
				|| type == CompanionType.PARCHED && kind == MobEffects.WEAKNESS
				|| type == CompanionType.SHULKER && kind == MobEffects.LEVITATION
				|| type == CompanionType.VEX && kind == MobEffects.SLOWNESS
				|| type == CompanionType.WITHER_SKELETON && kind == MobEffects.WITHER)
			factor = 0.8;
		if (type == CompanionType.SULFUR_CUBE
				&& (kind == MobEffects.POISON || kind == MobEffects.WEAKNESS))
			factor = 0.9;
		if (type == CompanionType.EVOKER
				&& (kind == MobEffects.WEAKNESS || kind == MobEffects.SLOWNESS))
			factor = 0.85;
		// Wither shortens slowness only while health is below 30% of maximum.
		if (type == CompanionType.WITHER && player.getHealth() < player.getMaxHealth() * .3
				&& kind == MobEffects.SLOWNESS)
			factor = 0.75;
		// Witch lengthens beneficial effects only while a potion is being drunk inside consume.
		if (type == CompanionType.WITCH && consuming().is(Items.POTION)
				&& kind.value().getCategory() == MobEffectCategory.BENEFICIAL)
			factor = 1.1;
		// Rounds up and never goes below 1 tick: 200 ticks of poison with cave spider gives 160,
		// and 1 tick at 0.8 stays 1.
		return Math.max(1, (int) Math.ceil(duration * factor));
	}

	/**
	 * True only while a cow-companion player is consuming a milk bucket through consume.
	 */
	public static boolean preserveMilk(ServerPlayer player) {
		return CompanionService.has(player, CompanionType.COW) && consuming().is(Items.MILK_BUCKET);
	}

	/**
	 * For a player target the passive reduction is not applied here; it goes to
	 * CompanionEffects.incoming as a separate argument. Other targets can get the zombie horse
	 * fall reduction, the wolf bonus and the return strike bonus applied to the amount directly.
	 */
	public static float incoming(LivingEntity target, DamageSource source, float amount) {
		float passiveReduction = 0;
		if (target instanceof ServerPlayer player) {
			CompanionType type = CompanionService.passive(player);
			boolean projectile = source.is(DamageTypeTags.IS_PROJECTILE);
			boolean melee = source.getEntity() instanceof LivingEntity && !projectile;
			float reduction = 0;
			if (type == CompanionType.ARMADILLO && projectile && player.isCrouching())
				reduction = 0.15f;
			if (type == CompanionType.POLAR_BEAR && source.is(DamageTypeTags.IS_FREEZING))
				reduction = 0.20f;
			if (type == CompanionType.STRIDER && source.is(DamageTypes.HOT_FLOOR))
				reduction = 0.20f;
			if (type == CompanionType.GUARDIAN && projectile && player.isInWater())
				reduction = 0.10f;
			// Creaking requires standing on the ground, at least 60 still ticks, and more than 60
			// server ticks since the player's last attack.
			if (type == CompanionType.CREAKING && player.onGround()
					&& CompanionService.runtime(player).stillTicks >= 60
					&& player.level().getServer().getTickCount() - CompanionService.runtime(player).lastAttack > 60)
				reduction = 0.15f;
			if (type == CompanionType.ENDER_DRAGON
					&& (source.is(DamageTypes.FLY_INTO_WALL) || projectile && !player.onGround()))
				reduction = 0.20f;
			if (type == CompanionType.ENDERMITE && source.is(DamageTypes.ENDER_PEARL))
				reduction = 0.20f;
			passiveReduction = reduction;
		} else if (target.getControllingPassenger() instanceof ServerPlayer rider
				&& CompanionService.has(rider, CompanionType.ZOMBIE_HORSE) && source.is(DamageTypeTags.IS_FALL))
			amount *= 0.80f;
		// Wolf adds 10% to non-projectile hits on the entity that last hurt the attacker, but only
		// within 120 server ticks of that hurt.
		if (!(target instanceof Player) && !source.is(DamageTypeTags.IS_PROJECTILE)
				&& source.getEntity() instanceof ServerPlayer attacker && CompanionCombat.current() == null
				&& CompanionService.has(attacker, CompanionType.WOLF) && CompanionWorld.enemy(attacker, target)
				&& target.getUUID().equals(LAST_ATTACKER.get(attacker))
				&& attacker.level().getServer().getTickCount() - CompanionService.runtime(attacker).lastHurt <= 120)
			amount *= 1.10f;
		if (!(target instanceof Player) && !source.is(DamageTypeTags.IS_PROJECTILE)
				&& source.getEntity() instanceof ServerPlayer attacker && CompanionCombat.current() == null
				&& CompanionWorld.enemy(attacker, target)) {
			// Return strike adds the effect's value, at most 2 damage, and marks the effect as
			// used.
			CompanionEffects.Effect counter = CompanionEffects.get(attacker,
					CompanionEffects.Kind.RETURN_STRIKE);
			if (counter != null) {
				amount += Math.min(2f, counter.value);
				counter.used = true;
			}
		}
		return CompanionEffects.incoming(target, source, amount, passiveReduction);
	}

	/**
	 * Takes the largest matching reduction, not the sum, starting from the KNOCKBACK effect value,
	 * and caps it at 1 so knockback never reverses: 0.4 with iron golem becomes 0.32.
	 */
	public static double knockback(LivingEntity target, double value, DamageSource source) {
		boolean melee = source != null && source.getDirectEntity() instanceof LivingEntity
				&& !source.is(DamageTypeTags.IS_PROJECTILE);
		double reduction = CompanionEffects.value(target, CompanionEffects.Kind.KNOCKBACK);
		if (target instanceof ServerPlayer player) {
			CompanionType type = CompanionService.passive(player);
			// && binds tighter than ||, so each type is paired only with its own condition.
			if (type == CompanionType.ZOMBIE && player.getHealth() < player.getMaxHealth() * .3 || type == CompanionType.HOGLIN && melee
					|| type == CompanionType.MULE && (player.isPassenger() || player.isVehicle()))
				reduction = Math.max(reduction, .2);
			// Pufferfish reduction lasts for 40 server ticks after the player was last hurt.
			if (type == CompanionType.PUFFERFISH && player.level().getServer().getTickCount()
					- CompanionService.runtime(player).lastHurt < 40)
				reduction = Math.max(reduction, .2);
			if (type == CompanionType.WITHER && player.getHealth() < player.getMaxHealth() * .3)
				reduction = Math.max(reduction, .25);
			if (type == CompanionType.POLAR_BEAR && !CompanionWorld.allies(player, 3, 1, false).isEmpty())
				reduction = Math.max(reduction, .2);
			if (type == CompanionType.IRON_GOLEM || type == CompanionType.PANDA && player.onGround()
					|| type == CompanionType.PIGLIN_BRUTE && melee)
				reduction = Math.max(reduction, .2);
			if (type == CompanionType.ZOGLIN && player.getHealth() < player.getMaxHealth() * .5)
				reduction = Math.max(reduction, .15);
			if (type == CompanionType.RAVAGER && player.onGround()
					|| type == CompanionType.ZOMBIE_NAUTILUS && player.isInWater())
				reduction = Math.max(reduction, .25);
			if (type == CompanionType.PIGLIN_BRUTE && melee && hasGold(player))
				reduction = Math.max(reduction, .15);
		}
		return value * (1 - Math.min(1, reduction));
	}

	/**
	 * True when any armour slot holds a golden helmet, chestplate, leggings or boots.
	 */
	private static boolean hasGold(ServerPlayer player) {
		for (EquipmentSlot slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
			ItemStack stack = player.getItemBySlot(slot);
			if (stack.is(Items.GOLDEN_HELMET) || stack.is(Items.GOLDEN_CHESTPLATE)
					|| stack.is(Items.GOLDEN_LEGGINGS) || stack.is(Items.GOLDEN_BOOTS))
				return true;
		}
		return false;
	}

	/**
	 * Drowned and elderguardian recover part of the underwater mining penalty. The speed already
	 * includes the native factor f, so it is divided back out: with f 0.2 and drowned, (0.2 + 0.8
	 * × 0.1) / 0.2 gives speed × 1.4. Factors of 0 or 1 and above are skipped, which also avoids
	 * dividing by zero.
	 */
	public static float mining(ServerPlayer player, BlockState state, float speed) {
		CompanionType type = CompanionService.passive(player);
		if (player.isEyeInFluid(FluidTags.WATER) && (type == CompanionType.DROWNED || type == CompanionType.ELDER_GUARDIAN)) {
			double nativeFactor = player.getAttributeValue(Attributes.SUBMERGED_MINING_SPEED);
			double bonus = type == CompanionType.DROWNED ? .10 : .15;
			if (nativeFactor > 0 && nativeFactor < 1)
				speed *= (float) ((nativeFactor + (1 - nativeFactor) * bonus) / nativeFactor);
		}
		if (type == CompanionType.VINDICATOR && state.is(BlockTags.LOGS)
				&& player.getMainHandItem().is(ItemTags.AXES))
			speed /= 0.9f;
		return speed;
	}

	/**
	 * Runs after damage is dealt and ignores non-positive amounts. It records lastHurt and the
	 * attacker for incoming and knockback, triggers player passives, then resolves an armed strike
	 * from a melee hit.
	 */
	public static void hurt(LivingEntity target, DamageSource source, float amount) {
		if (amount <= 0)
			return;
		if (source.getDirectEntity() instanceof Projectile shot)
			CompanionArrows.damage(shot, target);
		if (target instanceof ServerPlayer player) {
			CompanionService.runtime(player).lastHurt = player.level().getServer().getTickCount();
			if (source.getEntity() instanceof LivingEntity living) {
				LAST_ATTACKER.put(player, living.getUUID());
				if (CompanionService.has(player, CompanionType.WOLF))
					CompanionService.marker(player, living.getBoundingBox().getCenter(), 0xFFF1CA95, 60, "marked");
				if (CompanionService.has(player, CompanionType.PUFFERFISH))
					player.level().sendParticles(ParticleTypes.CRIT, player.getX(), player.getY() + 0.8,
							player.getZ(), 6, 0.4, 0.4, 0.4, 0.0);
			}
			CompanionEffects.Effect puffer = CompanionEffects.get(player,
					CompanionEffects.Kind.PUFFER);
			if (puffer != null && source.getEntity() instanceof LivingEntity enemy
					&& !source.is(DamageTypeTags.IS_PROJECTILE)
					&& CompanionWorld.enemy(player, enemy)) {
				puffer.used = true;
				enemy.addEffect(new MobEffectInstance(MobEffects.POISON, 80), player);
			}
		}
		// Armed strikes do not fire while CompanionCombat.current() is set.
		if (CompanionCombat.current() != null)
			return;
		if (source.getEntity() instanceof ServerPlayer attacker && !source.is(DamageTypeTags.IS_PROJECTILE)) {
			CompanionActions.Armed armed = CompanionActions.armed(attacker);
			if (armed != null && List.of(CompanionType.CAVE_SPIDER, CompanionType.WITHER_SKELETON,
					CompanionType.VINDICATOR).contains(armed.type())) {
				// The armed charge is spent before the target checks, so a hit on self, a dead
				// target or a familiar still uses it.
				CompanionActions.consumeArmed(attacker);
				if (target == attacker || !target.isAlive() || target instanceof FamiliarEntity)
					return;
				// Sweeps up to two other enemies from CompanionWorld.targets whose direction is
				// within about 60 degrees of the look vector, for half attack damage capped at 4:
				// attack 6 gives 3, attack 10 gives 4.
				if (armed.type() == CompanionType.VINDICATOR) {
					int hits = 0;
					for (LivingEntity nearby : CompanionWorld.targets(attacker, 3, 12,
							candidate -> candidate != target && CompanionWorld.enemy(attacker, candidate),
							true)) {
						if (nearby.position().subtract(attacker.position()).normalize()
								.dot(attacker.getLookAngle()) > .5) {
							CompanionCombat.hit(armed.cast(), nearby,
									Math.min(4f, (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE)
											* 0.5f));
							if (++hits >= 2)
								break;
						}
					}
				}
				if (armed.type() == CompanionType.CAVE_SPIDER) {
					// Poison lasts 15 seconds on hard and 7 on normal (300 or 140 ticks); on other
					// difficulties none is applied.
					int seconds = attacker.level().getDifficulty() == Difficulty.HARD ? 15
							: attacker.level().getDifficulty() == Difficulty.NORMAL ? 7 : 0;
					if (seconds > 0)
						target.addEffect(new MobEffectInstance(MobEffects.POISON, seconds * 20), attacker);
				}
				// 200 ticks of wither, ten seconds.
				if (armed.type() == CompanionType.WITHER_SKELETON)
					target.addEffect(new MobEffectInstance(MobEffects.WITHER, 200), attacker);
			}
		}
	}

	/**
	 * Action type for consume, whose return value consume passes back to its caller.
	 */
	@FunctionalInterface
	public interface SupplierWithResult<T> {
		T get();
	}
}
