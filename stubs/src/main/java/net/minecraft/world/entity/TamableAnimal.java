// Stand-in for Minecraft's TamableAnimal: only what Sanctuary calls.
package net.minecraft.world.entity;

public class TamableAnimal extends net.minecraft.world.entity.animal.Animal {
    private net.minecraft.world.entity.EntityReference<LivingEntity> owner;
    private boolean tame, orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, net.minecraft.world.level.Level level) { super(type, level); }
    protected TamableAnimal() { super(); }
    public boolean isTame() { return tame; }
    public void setTame(boolean tame, boolean applyTamingSideEffects) { this.tame = tame; }
    public boolean isOrderedToSit() { return orderedToSit; }
    public void setOrderedToSit(boolean sit) { orderedToSit = sit; }
    public void setOwner(LivingEntity owner) { this.owner = owner == null ? null : new net.minecraft.world.entity.EntityReference<>(owner); }
    public net.minecraft.world.entity.EntityReference<LivingEntity> getOwnerReference() { return owner; }
    public boolean isOwnedBy(LivingEntity entity) { return owner != null && owner.matches(entity); }
    public boolean canAttack(LivingEntity target) { return !isOwnedBy(target); }
}
