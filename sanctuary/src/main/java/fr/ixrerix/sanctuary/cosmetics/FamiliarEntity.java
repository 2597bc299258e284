package fr.ixrerix.sanctuary.cosmetics;

import fr.ixrerix.sanctuary.familiar.FamiliarBattle;
import fr.ixrerix.sanctuary.familiar.FamiliarBrain;
import fr.ixrerix.sanctuary.familiar.FamiliarRoam;
import fr.ixrerix.sanctuary.mixin.FamiliarVoiceAccess;
import fr.ixrerix.sanctuary.mixin.FamiliarVoiceWaterAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A player's familiar: a small server-owned mob that looks, sounds and moves like the mob of the
 * spawn egg it is bound to. Its combat, orders and roaming live in the familiar package; colossal
 * familiars can be ridden by their owner.
 */
public final class FamiliarEntity extends PathfinderMob {
    /**
     * The bound egg is synced entity data, so clients tracking the familiar learn which mob to
     * draw. Only bind writes it, and bind runs on the server.
     */
    private static final EntityDataAccessor<ItemStack> EGG =
            SynchedEntityData.defineId(FamiliarEntity.class, EntityDataSerializers.ITEM_STACK);

    private final FamiliarRoam roaming = new FamiliarRoam();
    /**
     * The owner is kept only in memory. It stays null on clients and until bind runs, which is why
     * the AI step checks it first.
     */
    private ServerPlayer owner;
    /**
     * This is null until the first bind, so the first bind always installs navigation and move
     * control.
     */
    private FamiliarMotion motion;
    /** A hidden mob of the egg's type, asked for its sounds and baby look. */
    private Mob voice;
    /**
     * This holds the egg the current voice was built from. Null forces the voice to be rebuilt on
     * first use.
     */
    private ItemStack voiceEgg;

    public FamiliarEntity(EntityType<FamiliarEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(EGG, ItemStack.EMPTY);
    }

    public ServerPlayer owner() { return owner; }
    public ItemStack egg() { return entityData.get(EGG); }

    /** Binds the familiar to its owner and egg; the egg's name becomes the familiar's name. */
    public void bind(ServerPlayer player, ItemStack egg) {
        owner = player;
        // The egg is copied so later edits to the caller's stack do not change the synced value in
        // place. Rename, for example, copies the slot item before editing it.
        entityData.set(EGG, egg.copy());
        // An egg without a custom name passes null, which clears any previous name.
        setCustomName(egg.get(DataComponents.CUSTOM_NAME));
        FamiliarMotion next = FamiliarMotion.of(egg);
        // When the motion is unchanged, the current navigation and move control are kept, so
        // rebinding to a renamed egg does not drop a path in progress.
        if (next == motion) return;
        motion = next;
        // Fliers path through the air, swimmers through water and land, the rest on the ground.
        navigation = next.flies() ? new FlyingPathNavigation(this, level())
                : next.swims() ? new AmphibiousPathNavigation(this, level()) : new GroundPathNavigation(this, level());
        // Fliers turn at most 20 degrees per tick, and the true flag lets them hover in place.
        moveControl = next.flies() ? new FlyingMoveControl(this, 20, true) : new MoveControl(this);
    }

    /**
     * This reads the synced egg rather than the field, so it also works on clients, where bind
     * never runs and the field stays null.
     */
    public FamiliarMotion motion() { return FamiliarMotion.of(egg()); }

    public static boolean burnsInDaylight(ItemStack egg) {
        // Anything that is not a spawn egg never burns.
        return egg.getItem() instanceof SpawnEggItem && SpawnEggItem.getType(egg).is(EntityTypeTags.BURN_IN_DAYLIGHT);
    }
    public boolean burnsInDaylight() { return burnsInDaylight(egg()); }

    /** Whether the egg's mob has a baby look, which is how familiars are drawn. */
    public boolean babyAppearance() {
        Mob mob = voice();
        // With no voice mob, either because the item is not a spawn egg or its type is not a Mob,
        // the familiar counts as adult.
        return mob != null && mob.isBaby();
    }

    public void roam(Vec3 anchor) { roaming.tick(this, anchor); }
    public void suspendRoaming() { roaming.suspend(this); }

    /** A harmless hit from a non-enemy: the familiar flinches and cries, and takes no damage. */
    public void tap(ServerPlayer player) {
        // This plays the hurt reaction for nearby clients without changing health. On a client
        // level it does nothing.
        if (level() instanceof ServerLevel level) level.broadcastDamageEvent(this, damageSources().playerAttack(player));
    }

    /** Colossal familiars carry their owner. */
    public boolean mount(ServerPlayer actor) {
        // Only the owner may ride, only on a colossal familiar, only when no one is riding it, and
        // only when the owner is not already riding something.
        if (actor != owner || isVehicle() || actor.isPassenger() || !FamiliarSize.colossal(egg())) return false;
        getNavigation().stop();
        return actor.startRiding(this, false, true);
    }

    /** A rider is let off only on firm ground or in water, never in the air or over lava. */
    public boolean mayDismount() { return !isInLava() && (onGround() || isInWater()); }

    /** Places the familiar on a free spot two to three blocks from its owner. */
    public boolean teleportNearOwner() {
        if (owner == null) return false;
        BlockPos base = owner.blockPosition();
        for (int attempt = 0; attempt < 10; attempt++) {
            int dx = random.nextIntBetweenInclusive(-3, 3), dz = random.nextIntBetweenInclusive(-3, 3);
            // Offsets in the inner 3x3 square are skipped. For example, (1,-1) is rejected and
            // (2,0) is kept, which leaves 40 of the 49 offsets. Each candidate is therefore 2 to 3
            // blocks away on at least one axis.
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) continue;
            BlockPos pos = base.offset(dx, random.nextIntBetweenInclusive(-1, 1), dz);
            // Walkers need a full collision block under the spot. Fliers and swimmers may appear
            // over air or water.
            if (!motion().flies() && !motion().swims()
                    && !level().getBlockState(pos.below()).isCollisionShapeFullBlock(level(), pos.below())) continue;
            Vec3 at = Vec3.atBottomCenterOf(pos);
            // The current box is shifted to the candidate, so the caller must already have placed
            // the familiar somewhere.
            if (!level().noCollision(this, getBoundingBox().move(at.subtract(position())))) continue;
            snapTo(at.x, at.y, at.z, getYRot(), getXRot());
            getNavigation().stop();
            return true;
        }
        // After ten failed tries the familiar stays where it was.
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        FamiliarMountTraits.floatOnLava(this);
        if (getFirstPassenger() instanceof ServerPlayer rider) FamiliarMountTraits.tick(this, rider);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        // Without an owner, while ridden or while carried, the familiar neither roams nor follows.
        if (owner == null || getControllingPassenger() != null || CarryService.carried(this)) {
            roaming.suspend(this);
            return;
        }
        // Left far behind (a teleport, a fast ride), it catches up with its owner.
        if (distanceToSqr(owner) > 24 * 24) {
            // The result is ignored. If no spot is found, the next AI step tries again.
            teleportNearOwner();
            return;
        }
        // A swapped egg is not this familiar's: the brain waits for the service to discard it.
        if (ItemStack.isSameItemSameComponents(egg(), FamiliarBattle.egg(owner))) FamiliarBrain.tick(this);
    }

    /** All damage goes through the familiar's battle rules, which keep its health in the bond. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // The vanilla damage path is never called, so only FamiliarBattle decides whether the hit
        // lands.
        return FamiliarBattle.hurt(this, source, amount);
    }

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer p && FamiliarService.rename(p, this, player.getItemInHand(hand)))
            return InteractionResult.SUCCESS;
        return super.mobInteract(player, hand);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // Only a colossal familiar gives control to its rider. Any other passenger returns null
        // and cannot steer it.
        return getFirstPassenger() instanceof Player rider && FamiliarSize.colossal(egg()) ? rider : null;
    }

    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        // Pitch is halved. A rider looking 60 degrees down tilts the familiar by 30.
        setRot(rider.getYRot(), rider.getXRot() * 0.5F);
        // Previous, body and head yaw are snapped to the new yaw so the familiar turns with its
        // rider instead of lagging behind.
        yRotO = yBodyRot = yHeadRot = getYRot();
    }

    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        // Strafing is halved, there is no vertical input, and forward input passes through
        // unchanged.
        return new Vec3(rider.xxa * 0.5F, 0, rider.zza);
    }

    @Override
    protected float getRiddenSpeed(Player rider) {
        // With the default speed of 0.28 and a carry speed of 1, a ridden familiar moves at 0.56.
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED) * (float) FamiliarSize.carrySpeed(egg()) * 2F;
    }

    @Override
    public boolean onClimbable() {
        // && binds before ||, so a colossal climber climbs only while pressed against a wall.
        // Otherwise the vanilla rule applies.
        return FamiliarMotion.climbs(egg()) && FamiliarSize.colossal(egg()) && horizontalCollision || super.onClimbable();
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        Mob mob = voice();
        if (mob == null) return super.getHurtSound(source);
        ((FamiliarVoiceWaterAccess) mob).sanctuary$voiceInWater(isInWater());
        return ((FamiliarVoiceAccess) mob).sanctuary$hurtSound(source);
    }

    @Override
    protected float getSoundVolume() {
        Mob mob = voice();
        return mob == null ? super.getSoundVolume() : ((FamiliarVoiceAccess) mob).sanctuary$soundVolume();
    }

    private Mob voice() {
        ItemStack egg = egg();
        // The voice is rebuilt only when the egg changes. The stored copy keeps later edits to the
        // live egg from hiding that change.
        if (voiceEgg == null || !ItemStack.isSameItemSameComponents(voiceEgg, egg)) {
            voiceEgg = egg.copy();
            voice = egg.getItem() instanceof SpawnEggItem
                    && SpawnEggItem.getType(egg).create(level(), EntitySpawnReason.MOB_SUMMONED) instanceof Mob mob ? mob : null;
            // Mob.setBaby does nothing for mobs without a baby form. Those stay adult, and
            // babyAppearance reports false for them.
            if (voice != null) voice.setBaby(true);
        }
        return voice;
    }
}
