// Stand-in for Minecraft's BaseSpawner: only what Sanctuary calls.
package net.minecraft.world.level;

public class BaseSpawner {
    private SpawnData nextSpawnData;

    private SpawnData getOrCreateNextSpawnData(Level level, net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos pos) {
        if (nextSpawnData == null) {
            nextSpawnData = new SpawnData();
        }
        return nextSpawnData;
    }

    protected int spawnDelay;
    /**
     * Empty here, while Minecraft counts down the delay and spawns mobs.
     */
    public void serverTick(net.minecraft.server.level.ServerLevel level, net.minecraft.core.BlockPos pos) {}
}
