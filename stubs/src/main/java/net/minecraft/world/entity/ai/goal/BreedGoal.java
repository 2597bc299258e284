// Stand-in for Minecraft's BreedGoal: only what Sanctuary calls.
package net.minecraft.world.entity.ai.goal;

public class BreedGoal extends Goal {
    protected final net.minecraft.world.entity.animal.Animal animal;
    protected final net.minecraft.server.level.ServerLevel level;
    protected net.minecraft.world.entity.animal.Animal partner;
    private final double speedModifier;

    public BreedGoal(net.minecraft.world.entity.animal.Animal animal, double speedModifier) {
        this.animal = animal;
        this.level = animal.level() instanceof net.minecraft.server.level.ServerLevel server ? server : null;
        this.speedModifier = speedModifier;
    }

    @Override
    public boolean canUse() {
        // Always false here, unlike Minecraft's, which starts when an animal in love finds a
        // partner.
        return false;
    }
}
