// Stand-in for Minecraft's AgeableMob: only what Sanctuary calls.
package net.minecraft.world.entity;

public class AgeableMob extends net.minecraft.world.entity.PathfinderMob {
    private int age;

    /**
     * Only stores here; Minecraft also updates the baby state.
     */
    public void setAge(int age) {
        this.age = age;
    }

    protected AgeableMob(EntityType<? extends AgeableMob> type, net.minecraft.world.level.Level level) { super(type, level); }
    protected AgeableMob() { super(); }
}
