// Stand-in for Minecraft's NeutralMob: only what Sanctuary calls.
package net.minecraft.world.entity;

public interface NeutralMob {
    default long getPersistentAngerEndTime() {
        return 0L;
    }

    default void setTimeToRemainAngry(long ticks) {
    }

    /**
     * Always false here; the real default checks the entity against the anger target.
     */
    default boolean isAngryAt(net.minecraft.world.entity.LivingEntity target, net.minecraft.server.level.ServerLevel level) {
        return false;
    }
}
