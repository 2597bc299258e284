// Stand-in for Minecraft's Entity: only what Sanctuary calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Entity {
    private static int nextId;
    private final java.util.Map<net.fabricmc.fabric.api.attachment.v1.AttachmentType<?>, Object> attachments = new java.util.HashMap<>();
    private final java.util.Set<String> tags = new java.util.HashSet<>();
    private final java.util.List<Entity> passengers = new java.util.ArrayList<>();
    private final EntityType<?> type;
    private Level level;
    private java.util.UUID uuid = java.util.UUID.randomUUID();
    private int id = ++nextId;
    private double x, y, z;
    private float yRot, xRot;
    private net.minecraft.world.phys.Vec3 deltaMovement;
    private boolean onGround;
    private Entity vehicle;
    private RemovalReason removalReason;
    private Pose pose = Pose.STANDING;
    private net.minecraft.network.chat.Component customName;
    protected final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();
    protected final net.minecraft.network.syncher.SynchedEntityData entityData;
    public int tickCount;
    public double xo, yo, zo, xOld, yOld, zOld;
    public float yRotO, xRotO;
    public boolean horizontalCollision, syncVelocity, noPhysics;
    public double fallDistance;
    protected boolean wasTouchingWater;

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false), CHANGED_DIMENSION(false, false);
        private final boolean destroy, save;
        RemovalReason(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }
        public boolean shouldDestroy() { return destroy; }
    }

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        net.minecraft.network.syncher.SynchedEntityData.Builder builder = new net.minecraft.network.syncher.SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {}
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {}
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput output) {}
    public boolean hurtServer(net.minecraft.server.level.ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) { return false; }
    /**
     * Only counts ticks in this stub; Minecraft's Entity.tick also runs baseTick, which updates
     * fire, fluid and previous-position state.
     */
    public void tick() { tickCount++; }

    public Level level() { return level; }
    public EntityType<?> getType() { return type; }
    public java.util.UUID getUUID() { return uuid; }
    public String getStringUUID() { return uuid.toString(); }
    public void setUUID(java.util.UUID uuid) { this.uuid = uuid; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public java.util.Set<String> entityTags() { return tags; }
    public net.minecraft.util.RandomSource getRandom() { return random; }
    public net.minecraft.core.RegistryAccess registryAccess() { return level == null ? null : level.registryAccess(); }
    public net.minecraft.world.damagesource.DamageSources damageSources() { return level == null ? null : level.damageSources(); }

    public net.minecraft.world.phys.Vec3 position() { return new net.minecraft.world.phys.Vec3(x, y, z); }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getEyeY() { return y + getEyeHeight(); }
    public float getEyeHeight() { return type == null ? 0F : type.getDimensions().eyeHeight(); }
    public net.minecraft.world.phys.Vec3 getEyePosition() { return new net.minecraft.world.phys.Vec3(x, getEyeY(), z); }
    public net.minecraft.world.phys.Vec3 getLightProbePosition(float partialTick) { return getEyePosition(); }
    public net.minecraft.core.BlockPos blockPosition() { return net.minecraft.core.BlockPos.containing(x, y, z); }
    public net.minecraft.core.BlockPos getBlockPosBelowThatAffectsMyMovement() { return net.minecraft.core.BlockPos.containing(x, y - 0.5, z); }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(net.minecraft.world.phys.Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void snapTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); this.yRot = yRot; this.xRot = xRot; }
    public void snapTo(net.minecraft.core.BlockPos pos, float yRot, float xRot) { snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }
    /**
     * Ignores the level, relative flags and rotations and always returns true in this stub, while
     * Minecraft's version also turns the entity and can move it to another level.
     */
    public boolean teleportTo(net.minecraft.server.level.ServerLevel level, double x, double y, double z, java.util.Set<?> relatives, float yRot, float xRot, boolean resetCamera) { teleportTo(x, y, z); return true; }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    /**
     * Both of these ignore partialTick and return the current angle in this stub; Minecraft
     * interpolates between the previous and current rotation.
     */
    public float getYRot(float partialTick) { return yRot; }
    public float getXRot(float partialTick) { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }
    protected void setRot(float yRot, float xRot) { this.yRot = yRot; this.xRot = xRot; }
    public float getYHeadRot() { return yRot; }
    public net.minecraft.world.phys.Vec3 getLookAngle() {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new net.minecraft.world.phys.Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
    public net.minecraft.core.Direction getDirection() { return net.minecraft.core.Direction.fromYRot(yRot); }

    public net.minecraft.world.phys.Vec3 getDeltaMovement() { return deltaMovement == null ? new net.minecraft.world.phys.Vec3(0, 0, 0) : deltaMovement; }
    public void setDeltaMovement(net.minecraft.world.phys.Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double x, double y, double z) { deltaMovement = new net.minecraft.world.phys.Vec3(x, y, z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public void resetFallDistance() { fallDistance = 0; }

    public net.minecraft.world.phys.AABB getBoundingBox() { return makeBoundingBox(position()); }
    /**
     * Drops the box in this stub, since getBoundingBox rebuilds one from position and size on each
     * call; Minecraft stores the box that is set.
     */
    public void setBoundingBox(net.minecraft.world.phys.AABB box) {}
    protected net.minecraft.world.phys.AABB makeBoundingBox(net.minecraft.world.phys.Vec3 at) {
        double w = getBbWidth() / 2.0;
        return new net.minecraft.world.phys.AABB(at.x - w, at.y, at.z - w, at.x + w, at.y + getBbHeight(), at.z + w);
    }
    public EntityDimensions getDimensions(Pose pose) { return type == null ? EntityDimensions.fixed(0F, 0F) : type.getDimensions(); }
    public float getBbWidth() { return getDimensions(pose).width(); }
    public float getBbHeight() { return getDimensions(pose).height(); }
    public Pose getPose() { return pose; }
    public void setPose(Pose pose) { this.pose = pose; }
    public void refreshDimensions() {}

    public boolean isAlive() { return removalReason == null; }
    public boolean isRemoved() { return removalReason != null; }
    public RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { removalReason = reason; }
    public void discard() { remove(RemovalReason.DISCARDED); }
    /**
     * The fluid and fire checks below are fixed false or do nothing here, while Minecraft answers
     * them from state it updates as the entity ticks.
     */
    public boolean isInWater() { return false; }
    public boolean isInLava() { return false; }
    public boolean isUnderWater() { return false; }
    public boolean isOnFire() { return false; }
    public void clearFire() {}
    public void igniteForSeconds(float seconds) {}
    public boolean isInvisible() { return false; }
    public boolean isInvisibleTo(net.minecraft.world.entity.player.Player player) { return isInvisible(); }
    public boolean isInvulnerable() { return false; }
    public boolean isSpectator() { return false; }
    public boolean isShiftKeyDown() { return false; }
    public boolean isCrouching() { return false; }
    private boolean sprinting;
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    private boolean swimming;
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public void setNoGravity(boolean noGravity) {}
    public boolean isPickable() { return false; }
    public boolean isPushable() { return false; }
    public boolean canCollideWith(Entity entity) { return false; }
    public boolean canBeCollidedWith(Entity entity) { return false; }
    public boolean canBeHitByProjectile() { return isAlive() && isPickable(); }
    public boolean isIgnoringBlockTriggers() { return false; }
    public boolean shouldBeSaved() { return true; }
    public net.minecraft.world.level.material.PushReaction getPistonPushReaction() { return net.minecraft.world.level.material.PushReaction.NORMAL; }
    public boolean isAlliedTo(Entity other) { return false; }

    public java.util.List<Entity> getPassengers() { return java.util.List.copyOf(passengers); }
    public Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.get(0); }
    public LivingEntity getControllingPassenger() { return null; }
    public Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { Entity root = this; while (root.vehicle != null) root = root.vehicle; return root; }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    protected boolean canAddPassenger(Entity passenger) { return true; }
    protected boolean couldAcceptPassenger() { return true; }
    public boolean hasEnoughSpaceFor(Entity passenger) { return true; }
    public boolean startRiding(Entity vehicle) { return startRiding(vehicle, false, true); }
    public boolean startRiding(Entity vehicle, boolean force, boolean sendEvent) {
        if (vehicle == this || vehicle == this.vehicle || !(force || vehicle.canAddPassenger(this))) return false;
        stopRiding(); // a passenger changes vehicle by leaving the old one
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }
    public void stopRiding() { if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; } }
    public void ejectPassengers() { for (Entity passenger : getPassengers()) passenger.stopRiding(); }
    public void positionRider(Entity passenger) {}
    protected net.minecraft.world.phys.Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) { return new net.minecraft.world.phys.Vec3(0, dimensions.height(), 0); }
    public net.minecraft.world.phys.Vec3 getVehicleAttachmentPoint(Entity vehicle) { return new net.minecraft.world.phys.Vec3(0, 0, 0); }
    public net.minecraft.world.phys.Vec3 getDismountLocationForPassenger(LivingEntity passenger) { return position(); }

    public float distanceTo(Entity other) { return (float) Math.sqrt(distanceToSqr(other)); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.position()); }
    public double distanceToSqr(net.minecraft.world.phys.Vec3 at) { return distanceToSqr(at.x, at.y, at.z); }
    public double distanceToSqr(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return dx * dx + dy * dy + dz * dz; }

    public net.minecraft.network.chat.Component getName() { return customName != null ? customName : net.minecraft.network.chat.Component.literal(String.valueOf(type)); }
    public net.minecraft.network.chat.Component getDisplayName() { return getName(); }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(net.minecraft.network.chat.Component name) { customName = name; }

    /**
     * Drops nothing and returns null in this stub; Minecraft spawns an item entity for a non-empty
     * stack and returns it.
     */
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.server.level.ServerLevel level, net.minecraft.world.item.ItemStack stack) { return null; }
    /**
     * Writes nothing and returns false here; Minecraft writes the entity's type id and data when
     * it is fit to be saved.
     */
    public boolean saveAsPassenger(net.minecraft.world.level.storage.ValueOutput output) { return false; }
    public void saveWithoutId(net.minecraft.world.level.storage.ValueOutput output) { addAdditionalSaveData(output); }
    /**
     * Returns null in this stub; Minecraft ray-traces blocks along the look direction and returns
     * a hit result.
     */
    public net.minecraft.world.phys.HitResult pick(double range, float partialTick, boolean fluids) { return null; }

    // Fabric's attachment API (injected into Entity by Fabric): values are kept per entity.
    @SuppressWarnings("unchecked")
    public <A> A getAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) { return (A) attachments.get(type); }
    public <A> A getAttachedOrElse(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type, A fallback) { A value = getAttached(type); return value == null ? fallback : value; }
    public <A> A getAttachedOrThrow(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) { return java.util.Objects.requireNonNull(getAttached(type)); }
    @SuppressWarnings("unchecked")
    public <A> A setAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type, A value) { return (A) (value == null ? attachments.remove(type) : attachments.put(type, value)); }
    public boolean hasAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<?> type) { return attachments.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <A> A removeAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) { return (A) attachments.remove(type); }
    /** For stand-in subclasses that do not pass a type. */
    protected Entity() { this(null, null); }

    public EntityAttachments getAttachments() {
        return new EntityAttachments();
    }

    /**
     * Fixed at 0 here; Minecraft returns the frozen-tick count kept in synched data.
     */
    public int getTicksFrozen() {
        return 0;
    }

    public net.minecraft.world.level.ChunkPos chunkPosition() {
        return net.minecraft.world.level.ChunkPos.containing(blockPosition());
    }
    public Iterable<Entity> getIndirectPassengers() {
        java.util.List<Entity> all = new java.util.ArrayList<>();
        for (Entity passenger : passengers) { all.add(passenger); passenger.getIndirectPassengers().forEach(all::add); }
        return all;
    }
    public boolean blocksBuilding = true;
    public void setInvisible(boolean invisible) {}
    public void setSilent(boolean silent) {}
    public boolean hasPassenger(java.util.function.Predicate<Entity> test) { return passengers.stream().anyMatch(test); }
    public void snapTo(net.minecraft.world.phys.Vec3 pos) { snapTo(pos.x, pos.y, pos.z, yRot, xRot); }
    public void push(double x, double y, double z) { setDeltaMovement(getDeltaMovement().add(x, y, z)); }
    public boolean isEyeInFluid(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> fluid) { return false; }
    public int getBlockX() { return net.minecraft.util.Mth.floor(x); }
    public int getBlockZ() { return net.minecraft.util.Mth.floor(z); }
    public void playSound(net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {}
    public net.minecraft.world.phys.shapes.VoxelShape getLiquidCollisionShape() { return net.minecraft.world.phys.shapes.Shapes.empty(); }
    /**
     * Does nothing in this stub; Minecraft turns the input by the entity's yaw, scales it by speed
     * and adds it to the movement.
     */
    public void moveRelative(float speed, net.minecraft.world.phys.Vec3 input) {}
    private net.minecraft.world.phys.Vec3 collide(net.minecraft.world.phys.Vec3 movement) { return movement; }
}
