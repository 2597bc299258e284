/*
 * Projectile fired for companion attacks: it flies straight without gravity, applies its cast's
 * damage and effects on hit and vanishes on its first hit, after 160 ticks or past its range. Game
 * logic runs only on the server, where configure must have set the cast first. Only the
 * reflectable flag reaches clients, and it alone lets players strike a ghast cast and turn it
 * back.
 */
package fr.ixrerix.sanctuary.companion;

import fr.ixrerix.sanctuary.cosmetics.FamiliarEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.throwableitemprojectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class CompanionProjectile extends ThrowableItemProjectile {
	/**
	 * Synced so clients agree with the server on isPickable; true only for ghast casts.
	 */
	private static final EntityDataAccessor<Boolean> REFLECTABLE = SynchedEntityData.defineId(CompanionProjectile.class, EntityDataSerializers.BOOLEAN);
	private CompanionCombat.Cast cast;
	/**
	 * Point range is measured from, set on the first server tick and reset on deflection.
	 */
	private Vec3 origin;
	private int range;
	private float damage;
	private float radius;

	public CompanionProjectile(EntityType<? extends CompanionProjectile> type, Level level) {
		super(type, level);
	}

	public void configure(CompanionCombat.Cast cast, int range, float damage, float radius) {
		this.cast = cast;
		this.range = range;
		this.damage = damage;
		this.radius = radius;
		this.entityData.set(REFLECTABLE, cast.type == CompanionType.GHAST);
	}

	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
		super.defineSynchedData(builder);
		builder.define(REFLECTABLE, false);
	}

	@Override
	protected Item getDefaultItem() {
		return Items.SNOWBALL;
	}

	@Override
	protected double getDefaultGravity() {
		return 0;
	}

	/**
	 * Never written to disk; cast exists only in memory.
	 */
	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	public void tick() {
		if (level() instanceof ServerLevel) {
			// A cast bound to the egg ends as soon as its owner equips a different companion type.
			if (cast == null || !CompanionService.available(cast.owner) || (cast.boundToEgg && CompanionService.equipped(cast.owner) != cast.type)) {
				discard();

				return;
			}

			if (origin == null)
				origin = position();

			// Range is compared squared, so range 20 allows 400; the next move must stay in loaded
			// chunks and the owner must be allowed to attack at the current block.
			if (tickCount > 160 || position().distanceToSqr(origin) > range * range
				|| !CompanionWorld.loaded(level(), position(), position().add(getDeltaMovement()))
				|| !CompanionWorld.permitted(cast.owner, blockPosition(), "attack")) {
				discard();

				return;
			}
		}

		super.tick();
	}

	@Override
	protected boolean canHitEntity(Entity entity) {
		// Familiar entities are flown through instead of hit.
		return !(entity instanceof FamiliarEntity) && super.canHitEntity(entity);
	}

	@Override
	protected void onHitEntity(EntityHitResult hit) {
		if (!(level() instanceof ServerLevel) || cast == null) return;

		// Only enemies the owner can see take damage or effects; the projectile bursts and
		// vanishes either way.
		if (hit.getEntity() instanceof LivingEntity target &&
			CompanionWorld.enemy(cast.owner, target) && CompanionWorld.visible(cast.owner, target)) {
			// An area cast damages around the impact instead of the target; a snow golem cast
			// always deals 3 to a blaze.
			if (radius > 0)
				CompanionCombat.area(cast, position(), radius, 4, damage);
			else if (cast.type == CompanionType.SNOW_GOLEM && target.getType() == EntityTypes.BLAZE)
				CompanionCombat.hit(cast, target, 3);
			else if (damage > 0)
				CompanionCombat.hit(cast, target, damage);

			if (cast.type == CompanionType.LLAMA || cast.type == CompanionType.SNOW_GOLEM)
				CompanionEffects.slow(cast.owner, target, cast.type == CompanionType.LLAMA ? .15F : .2F, 40);

			if (cast.type == CompanionType.SULFUR_CUBE)
				CompanionEffects.add(cast.owner, target, CompanionEffects.Kind.FEEBLE, 80, .15F);
		}

		burst();
		discard();
	}

	@Override
	protected void onHitBlock(BlockHitResult hit) {
		// Client copies return here and wait for the server's removal.
		if (!(level() instanceof ServerLevel) || cast == null) return;

		if (radius > 0) CompanionCombat.area(cast, hit.getLocation(), radius, 4, damage);

		burst();
		discard();
	}

	private void burst() {
		((ServerLevel) level()).sendParticles(radius > 0 ? ParticleTypes.EXPLOSION : ParticleTypes.CRIT, getX(), getY(), getZ(), radius > 0 ? 1 : 6, .15, .15, .15, .03);
	}

	@Override
	public boolean isPickable() {
		// Only reflectable projectiles can be aimed at and struck by players.
		return !isRemoved() && entityData.get(REFLECTABLE);
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		// Only a ghast cast hit by a player within 6 blocks (36 squared) with a clear line to it
		// is deflected; other hits do nothing.
		if (cast == null || cast.type != CompanionType.GHAST || !(source.getEntity() instanceof ServerPlayer p))
			return false;

		if (p.distanceToSqr(this) > 36 || !CompanionWorld.line(p, position()))
			return false;

		// A nearby player deflects the ghast projectile and takes it over
		cast = new CompanionCombat.Cast(p, CompanionType.GHAST, false);
		setOwner(p);
		setDeltaMovement(p.getLookAngle().scale(.7));
		syncVelocity = true;
		// Range restarts from the deflection point, but tickCount and its 160 limit keep running.
		origin = position();

		return true;
	}
}
