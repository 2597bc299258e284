// Stand-in for Minecraft's ServerLevelAccessor: only what Sanctuary calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends net.minecraft.world.level.LevelAccessor {

    default net.minecraft.server.level.ServerLevel getLevel() {
        return null;
    }

    default net.minecraft.world.DifficultyInstance getCurrentDifficultyAt(net.minecraft.core.BlockPos pos) {
        return null;
    }

    /**
     * Empty here, while Minecraft adds the entity and its passengers.
     */
    default void addFreshEntityWithPassengers(net.minecraft.world.entity.Entity entity) {
    }
}
