// Stand-in for Minecraft's TamableAnimal: only what Sanctuary calls.
package net.minecraft.world.entity;

public class TamableAnimal extends net.minecraft.world.entity.animal.Animal {
    private net.minecraft.world.entity.EntityReference<LivingEntity> owner;
    private boolean tame, orderedToSit;

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, net.minecraft.world.level.Level level) { super(type, level); }
    public boolean isTame() { return tame; }
    public boolean isOrderedToSit() { return orderedToSit; }
    public boolean isOwnedBy(LivingEntity entity) { return owner != null && owner.matches(entity); }
    /**
     * Skips the super.canAttack check that Minecraft's version also applies.
     */
    public boolean canAttack(LivingEntity target) { return !isOwnedBy(target); }
}
