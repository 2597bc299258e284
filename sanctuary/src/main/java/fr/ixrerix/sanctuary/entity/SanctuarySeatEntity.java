/*
 * Invisible, silent, physics-free entity that a single player sits on. It holds still every tick
 * and cannot be hurt, picked, pushed or collided with. It is never saved, and on the server it
 * discards itself once no player rides it. Only a Player may board, and only while the seat is
 * empty; the rider sits 0.1 blocks above the seat's origin and dismounts at the seat's own
 * position.
 */
package fr.ixrerix.sanctuary.entity;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public final class SanctuarySeatEntity extends Entity {
	/**
	 * Vertical offset of the rider's attachment point above the seat origin.
	 */
	private static final double PASSENGER_HEIGHT = 0.1D;

	public SanctuarySeatEntity(EntityType<? extends SanctuarySeatEntity> type, Level level) {
		super(type, level);
		this.noPhysics = true;
		this.blocksBuilding = false;
		this.setNoGravity(true);
		this.setInvisible(true);
		this.setSilent(true);
	}

	@Override
	public void tick() {
		super.tick();
		// These flags and a zero velocity are set again every tick after super.tick, so the seat
		// stays fixed where it was placed.
		this.noPhysics = true;
		this.setNoGravity(true);
		this.setDeltaMovement(Vec3.ZERO);
		this.resetFallDistance();
		// Server-side cleanup: a seat without a player rider at tick time is discarded, so the
		// player has to be mounted before the seat's first tick.
		if (!this.level().isClientSide() && !this.hasPassenger(Player.class::isInstance)) {
			this.discard();
		}
	}

	/**
	 * There are no synced or saved fields; together with shouldBeSaved returning false, the seat
	 * never persists across reloads.
	 */
	@Override
	protected void defineSynchedData(SynchedEntityData.Builder builder) {
	}

	@Override
	protected void readAdditionalSaveData(ValueInput input) {
	}

	@Override
	protected void addAdditionalSaveData(ValueOutput output) {
	}

	@Override
	public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
		return false;
	}

	@Override
	public boolean isPickable() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean canCollideWith(Entity entity) {
		return false;
	}

	@Override
	public boolean canBeCollidedWith(Entity entity) {
		return false;
	}

	@Override
	public boolean canBeHitByProjectile() {
		return false;
	}

	@Override
	public boolean isIgnoringBlockTriggers() {
		return true;
	}

	@Override
	public boolean shouldBeSaved() {
		return false;
	}

	@Override
	public PushReaction getPistonPushReaction() {
		return PushReaction.IGNORE_ENTITY;
	}

	@Override
	protected boolean canAddPassenger(Entity passenger) {
		// Together these allow at most one rider, and only a Player.
		return this.getPassengers().isEmpty() && passenger instanceof Player;
	}

	@Override
	protected boolean couldAcceptPassenger() {
		return this.getPassengers().isEmpty();
	}

	@Override
	protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
		return new Vec3(0.0D, PASSENGER_HEIGHT, 0.0D);
	}

	@Override
	public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
		return this.position();
	}
}
