/*
 * Server level that feature placement and spawn code write into during tests. Reads fall back to a
 * column of grass up to a height given per column, every write lands in the written map, which
 * later reads see first, and the respawn data is kept for assertions. The chunk source wraps the
 * given generator and random state, so code under test can fetch both from the level.
 */
package fr.ixrerix.sanctuary.worldgen;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.LevelData;

/**
 * Test overworld: a chunk generator and random state, grass up to a height given per column,
 * air above, block writes kept in a map, and the respawn point the mod sets.
 */
public class FakeLevel extends ServerLevel {
    private final ServerChunkCache chunks;
    private final long seed;
    private final IntBinaryOperator surface;
    public final Map<BlockPos, BlockState> written = new HashMap<>();
    public LevelData.RespawnData respawn;

    public FakeLevel(ChunkGenerator generator, RandomState random, long seed, IntBinaryOperator surface) {
        this.chunks = new ServerChunkCache(null, generator, random);
        this.seed = seed;
        this.surface = surface;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunks;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public int getHeight() {
        return 384;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Writes shadow the generated column, so code reading back what it placed sees its own
        // block.
        BlockState state = written.get(pos);
        if (state != null) return state;
        // Grass fills y 1 up to and including the column's surface; a surface of -1 or 0 leaves
        // the whole column air.
        return pos.getY() > 0 && pos.getY() <= surface.applyAsInt(pos.getX(), pos.getZ())
                ? Blocks.GRASS_BLOCK.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Keys are made immutable so a mutable position the caller keeps changing cannot alter map
        // entries afterwards.
        written.put(pos.immutable(), state);
        return true;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Reports the first block above the surface, never below the world minimum; a surface of
        // -1 gives max(minY, 0).
        return Math.max(getMinY(), surface.applyAsInt(x, z) + 1);
    }

    @Override
    public void setRespawnData(LevelData.RespawnData data) {
        respawn = data;
    }
}
