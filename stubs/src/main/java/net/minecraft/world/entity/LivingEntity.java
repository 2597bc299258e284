// Stand-in for Minecraft's LivingEntity: only what Sanctuary calls.
package net.minecraft.world.entity;

public class LivingEntity extends net.minecraft.world.entity.Entity {
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource source) {
        return null;
    }

    protected float getSoundVolume() {
        return 0.0F;
    }
    /**
     * Always starts at 20 whatever the max-health attribute gives, whereas Minecraft sets a new
     * entity's health to its max health.
     */
    private float health = 20F;
    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>, net.minecraft.world.effect.MobEffectInstance> effects = new java.util.HashMap<>();
    private final java.util.Map<EquipmentSlot, net.minecraft.world.item.ItemStack> equipment = new java.util.EnumMap<>(EquipmentSlot.class);
    private final java.util.Map<net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute>, net.minecraft.world.entity.ai.attributes.AttributeInstance> attributes = new java.util.HashMap<>();
    private java.util.Optional<net.minecraft.core.BlockPos> sleepingPos = java.util.Optional.empty();
    private int airSupply = 300;
    public int hurtTime, hurtDuration;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, net.minecraft.world.level.Level level) { super(type, level); }
    protected LivingEntity() { super(); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0F, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH); }
    public void heal(float amount) { setHealth(health + amount); }
    public float getAbsorptionAmount() { return 0F; }
    public boolean isDeadOrDying() { return health <= 0F; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return 300; }
    public net.minecraft.world.entity.ai.attributes.AttributeInstance getAttribute(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, net.minecraft.world.entity.ai.attributes.AttributeInstance::new);
    }
    public double getAttributeValue(net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attribute) { return getAttribute(attribute).getValue(); }
    public boolean hasEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return effects.containsKey(effect); }
    public net.minecraft.world.effect.MobEffectInstance getEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return effects.get(effect); }
    /**
     * Stores the effect under its kind, replacing any earlier one, and always returns true;
     * Minecraft can refuse an effect and merges one of a kind already present.
     */
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect) { effects.put(effect.getEffect(), effect); return true; }
    public boolean addEffect(net.minecraft.world.effect.MobEffectInstance effect, Entity source) { return addEffect(effect); }
    public boolean removeEffect(net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect> effect) { return effects.remove(effect) != null; }
    public java.util.Collection<net.minecraft.world.effect.MobEffectInstance> getActiveEffects() { return effects.values(); }
    public net.minecraft.world.item.ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, net.minecraft.world.item.ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, net.minecraft.world.item.ItemStack stack) { equipment.put(slot, stack); }
    public net.minecraft.world.item.ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public net.minecraft.world.item.ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public net.minecraft.world.item.ItemStack getItemInHand(net.minecraft.world.InteractionHand hand) { return hand == net.minecraft.world.InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem(); }
    public void setItemInHand(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.ItemStack stack) { setItemSlot(hand == net.minecraft.world.InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }
    /**
     * True for any entity in the same level; Minecraft also traces a ray that blocks can cut.
     */
    public boolean hasLineOfSight(Entity other) { return other.level() == level(); }
    public boolean isSleeping() { return sleepingPos.isPresent(); }
    public java.util.Optional<net.minecraft.core.BlockPos> getSleepingPos() { return sleepingPos; }
    public void stopSleeping() { sleepingPos = java.util.Optional.empty(); }
    @Override public float getYHeadRot() { return yHeadRot; }
    public void animateHurt(float yaw) { hurtDuration = 10; hurtTime = 10; }
    public void swing(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation) {}
    public void swing(net.minecraft.world.InteractionHand hand, net.minecraft.world.item.component.SwingAnimation animation, boolean sendToSwingingEntity) {}
    /**
     * A new tracker on each call, so nothing builds up, unlike Minecraft, which keeps one per
     * entity.
     */
    public net.minecraft.world.damagesource.CombatTracker getCombatTracker() { return new net.minecraft.world.damagesource.CombatTracker(this); }
    public boolean isFallFlying() { return false; }
    /**
     * Fixed at 1; Minecraft reads the scale attribute.
     */
    public float getScale() { return 1F; }
    public float getSpeed() { return (float) getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED); }
    public void setSpeed(float speed) {}
    public void setXxa(float value) { xxa = value; }
    public void setYya(float value) { yya = value; }
    public void setZza(float value) { zza = value; }
    public boolean isJumping() { return jumping; }
    public boolean isBaby() { return false; }
    public boolean isUsingItem() { return false; }
    public net.minecraft.world.item.ItemStack getUseItem() { return net.minecraft.world.item.ItemStack.EMPTY; }
    public void stopUsingItem() {}
    public boolean onClimbable() { return false; }
    protected void tickRidden(net.minecraft.world.entity.player.Player rider, net.minecraft.world.phys.Vec3 input) {}
    protected net.minecraft.world.phys.Vec3 getRiddenInput(net.minecraft.world.entity.player.Player rider, net.minecraft.world.phys.Vec3 input) { return input; }
    protected float getRiddenSpeed(net.minecraft.world.entity.player.Player rider) { return getSpeed(); }
    private boolean permanentlyInvulnerable;
    public void setPermanentlyInvulnerable(boolean invulnerable) { permanentlyInvulnerable = invulnerable; }
    private LivingEntity lastHurtByMob;
    public LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0F; }
    protected void travelInAir(net.minecraft.world.phys.Vec3 input) {}
    protected void travelInWater(net.minecraft.world.phys.Vec3 input, double gravity, boolean falling, double oldY) {}
}
