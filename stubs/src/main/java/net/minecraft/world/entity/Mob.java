// Stand-in for Minecraft's Mob: only what Sanctuary calls.
package net.minecraft.world.entity;

public class Mob extends net.minecraft.world.entity.LivingEntity {
    protected net.minecraft.world.entity.ai.goal.GoalSelector goalSelector;
    protected net.minecraft.world.entity.ai.navigation.PathNavigation navigation;
    protected net.minecraft.world.entity.ai.control.MoveControl moveControl;
    protected net.minecraft.world.entity.ai.control.LookControl lookControl;
    private LivingEntity target;
    private boolean aggressive, baby, persistenceRequired;

    /**
     * The goal selector is left null here, whereas Minecraft's Mob constructor creates one.
     */
    protected Mob(EntityType<? extends Mob> type, net.minecraft.world.level.Level level) {
        super(type, level);
        navigation = createNavigation(level);
        moveControl = new net.minecraft.world.entity.ai.control.MoveControl(this);
        lookControl = new net.minecraft.world.entity.ai.control.LookControl(this);
    }
    protected Mob() { super(); }
    protected net.minecraft.world.entity.ai.navigation.PathNavigation createNavigation(net.minecraft.world.level.Level level) {
        return new net.minecraft.world.entity.ai.navigation.GroundPathNavigation(this, level);
    }
    public net.minecraft.world.entity.ai.navigation.PathNavigation getNavigation() { return navigation; }
    public net.minecraft.world.entity.ai.control.LookControl getLookControl() { return lookControl; }
    public static net.minecraft.world.entity.ai.attributes.AttributeSupplier.Builder createMobAttributes() {
        return net.minecraft.world.entity.ai.attributes.AttributeSupplier.builder()
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED)
                .add(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
    }
    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public void setAggressive(boolean aggressive) { this.aggressive = aggressive; }
    @Override public boolean isBaby() { return baby; }
    public void setBaby(boolean baby) { this.baby = baby; }
    public void setPersistenceRequired() { persistenceRequired = true; }
    /** A mob's tick runs its server AI step on the server. */
    @Override public void tick() { super.tick(); serverAiStep(); }
    /** The server AI step (the carry mixin cancels it at its head): the mob's own custom step. */
    protected final void serverAiStep() { if (level() instanceof net.minecraft.server.level.ServerLevel level) customServerAiStep(level); }
    protected void customServerAiStep(net.minecraft.server.level.ServerLevel level) {}
    /** A player's use of the mob, handed on to the mob's own interaction. */
    public net.minecraft.world.InteractionResult interact(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return mobInteract(player, hand); }
    protected net.minecraft.world.InteractionResult mobInteract(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) { return net.minecraft.world.InteractionResult.PASS; }

    /**
     * Only returns the data here; Minecraft's also adds a random follow range bonus and picks
     * left-handedness.
     */
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.EntitySpawnReason reason, net.minecraft.world.entity.SpawnGroupData data) {
        return data;
    }
}
