// Stand-in for Minecraft's ContainerLevelAccess: only what Sanctuary calls.
package net.minecraft.world.inventory;

/**
 * Runs the function at once; a null result gives an empty Optional here, where the game's access
 * throws.
 */
public interface ContainerLevelAccess {
    static ContainerLevelAccess create(net.minecraft.world.level.Level level, net.minecraft.core.BlockPos pos) {
        return new ContainerLevelAccess() {
            @Override public <T> java.util.Optional<T> evaluate(java.util.function.BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> function) { return java.util.Optional.ofNullable(function.apply(level, pos)); }
        };
    }

    <T> java.util.Optional<T> evaluate(java.util.function.BiFunction<net.minecraft.world.level.Level, net.minecraft.core.BlockPos, T> function);
}
