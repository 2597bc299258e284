// Stand-in for Minecraft's Animal: only what Sanctuary calls.
package net.minecraft.world.entity.animal;

public class Animal extends net.minecraft.world.entity.AgeableMob {
    protected Animal(net.minecraft.world.entity.EntityType<? extends Animal> type, net.minecraft.world.level.Level level) { super(type, level); }
    protected Animal() { super(); }
    public boolean isFood(net.minecraft.world.item.ItemStack stack) { return false; }

    public net.minecraft.world.entity.AgeableMob getBreedOffspring(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.AgeableMob partner) { return null; }

    /**
     * Does nothing here; Minecraft's resets both parents' love and age and drops experience.
     */
    public void finalizeSpawnChildFromBreeding(net.minecraft.server.level.ServerLevel level, Animal partner, net.minecraft.world.entity.AgeableMob child) {
    }
}
