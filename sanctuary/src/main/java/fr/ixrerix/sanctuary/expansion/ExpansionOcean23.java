package fr.ixrerix.sanctuary.expansion;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/** Ocean-island shaping shared by generations 23 and 24. */
public final class ExpansionOcean23 {
    /**
     * Null when no decoration pass is running on this thread; a ThreadLocal keeps parallel chunk
     * workers from seeing each other's level.
     */
    private static final ThreadLocal<Integer> DECORATION_SEA_LEVEL = new ThreadLocal<>();

    public static Integer decorationSeaLevel() { return DECORATION_SEA_LEVEL.get(); }

    /** Sets this thread's decoration sea level and returns the previous value for restoreDecoration. */
    public static Integer enterDecoration(int seaLevel) {
        Integer previous = DECORATION_SEA_LEVEL.get();
        DECORATION_SEA_LEVEL.set(seaLevel);
        return previous;
    }

    /**
     * A null previous value removes the entry instead of storing null, so the thread is left as it
     * was before enterDecoration.
     */
    public static void restoreDecoration(Integer previous) {
        if (previous == null) DECORATION_SEA_LEVEL.remove();
        else DECORATION_SEA_LEVEL.set(previous);
    }

    public static final List<String> BIOMES = List.of("ocean", "deep_ocean", "cold_ocean", "deep_cold_ocean",
        "frozen_ocean", "deep_frozen_ocean", "warm_ocean", "lukewarm_ocean", "deep_lukewarm_ocean",
        "beach", "snowy_beach", "stony_shore");

    private ExpansionOcean23() {}

    /** Ocean relief islands of generation 23 or 24, never the origin island. */
    public static boolean active(ExpansionIsland island) {
        return island != null && (island.generation() == 23 || island.generation() == 24)
            && !island.origin() && island.relief().equals("ocean");
    }

    /** Sea surface placed at reference height 220. */
    public static int seaLevel(ExpansionIsland island) {
        return (int) Math.round(ExpansionRelief.worldY(island, 220.0));
    }

    /** Cheap preview: about a third of large Gen23/24 islands are oceans; lost-city islands stay natural. */
    public static String quickRelief(long worldSeed, String islandId, int diameter, String climate, int generation) {
        // Only islands of diameter 512 or more in generation 23 or 24 can be oceans; everything
        // else is natural without hashing.
        if ((generation != 23 && generation != 24) || diameter < 512 || climate.equals("lost_city")) return "natural";
        long salt = 0xcea231L;
        // Derived from the island id so the preview stays stable.
        return Long.remainderUnsigned(ExpansionIsland.deriveSeed(worldSeed ^ salt, islandId), 3L) == 0L
            ? "ocean" : "natural";
    }

    /** Ocean shape of a single column. */
    public static Column column(ExpansionIsland island, int x, int z) {
        int level = seaLevel(island);
        if (!active(island)) return new Column(level, level, false, false, level, 0.0);
        double r = island.radius();
        // Yaw and phase come from the island seed, so the same island always gets the same basin
        // orientation and coastline.
        double yaw = unit(island.seed() ^ 0x2310ceaL) * Math.PI * 2.0;
        double dx = (x - island.centerX()) / r;
        double dz = (z - island.centerZ()) / r;
        // Rotate and slightly offset the basin from the island centre.
        double a = dx * Math.cos(yaw) + dz * Math.sin(yaw) - 0.090;
        double b = -dx * Math.sin(yaw) + dz * Math.cos(yaw) + 0.035;
        double phase = unit(island.seed() ^ 0x231ba51L) * Math.PI * 2.0;
        double angle = Math.atan2(b, a);
        // Deterministic coastline harmonics prevent a perfectly circular shelf.
        double warp = 1.0 + 0.080 * Math.sin(angle * 3.0 + phase)
            + 0.055 * Math.sin(angle * 5.0 - phase)
            + 0.025 * Math.sin(angle * 9.0 + phase * 2.0);
        // The 0.64 and 0.59 divisors make an ellipse; d is 1.0 on the shelf edge, below 1 inside
        // the water.
        double d = Math.hypot(a / 0.64, b / 0.59) / warp;
        // Influence is 1 up to d = 1.08 and fades to 0 at d = 1.22, blending the rim into natural
        // terrain.
        double influence = 1.0 - smooth((d - 1.08) / 0.14);
        if (influence <= 0.0 || !island.contains(x, z)) return new Column(level, level, false, false, level, 0.0);
        // Flat depth plateau with small rolling variations.
        double naturalDepth = 48.0 * smooth((1.0 - d) / 0.48)
            + 6.0 * smooth((1.0 - d) / 0.30) * Math.sin(a * 17.0 + phase) * Math.cos(b * 13.0 - phase);
        // Inside the basin the floor sits at least one block under sea level; outside, the rim
        // rises 4 to 28 blocks above it.
        int floor = d <= 1.0 ? level - Math.max(1, (int) Math.round(naturalDepth))
            : level + (int) Math.round(4.0 + 24.0 * smooth((d - 1.0) / 0.18));
        // Shell thickness below the floor varies slightly with position.
        int shell = 14 + (int) Math.round(3.0 * (1.0 + Math.sin(a * 11.0 + b * 7.0 + phase)));
        boolean water = d <= 1.0;
        // A water column is deep when it is at least 32 blocks deep; bottomY marks the shell's
        // lower edge.
        return new Column(level, floor, water, water && level - floor >= 32, floor - shell, influence);
    }

    /** Blends the natural density toward the ocean shape: solid up to the floor, open above it. */
    public static float density(Column c, int y, float natural) {
        // Below bottomY - 2 the ocean shape has no say, so the island underside stays natural.
        if (c.influence() <= 0.0 || y < c.bottomY() - 2) return natural;
        // Near the shell bottom the target ramps from 0 at bottomY - 2 to 1 at bottomY, giving a
        // soft underside; above the floor it is -1, carving water space.
        float target = y <= c.floorY() ? Math.min(1.0F, (y - c.bottomY() + 2) / 2.0F) : -1.0F;
        return (float) (natural + (target - natural) * c.influence());
    }

    /** True for the shaped bed of a water column, between the shell bottom and the floor. */
    public static boolean retains(Column c, int y) {
        return c.water() && y <= c.floorY() && y >= c.bottomY();
    }

    /** Shoreline biome chosen by the island climate. */
    public static String shoreBiome(ExpansionIsland island) {
        return switch (island.climate()) {
            case "glacial", "cold_dry" -> "snowy_beach";
            case "dry" -> "stony_shore";
            default -> "beach";
        };
    }

    /** Climate chooses the ocean family; the depth chooses the deep or shallow variant. */
    public static String biome(ExpansionIsland island, Column column) {
        return switch (island.climate()) {
            case "glacial" -> column.deep() ? "deep_frozen_ocean" : "frozen_ocean";
            case "boreal", "cold_humid", "cold_dry" -> column.deep() ? "deep_cold_ocean" : "cold_ocean";
            case "warm", "tropical", "arid" -> column.deep() ? "deep_lukewarm_ocean"
                : (column.depth() < 16 ? "warm_ocean" : "lukewarm_ocean");
            default -> column.deep() ? "deep_ocean" : "ocean";
        };
    }

    /** Writes the sea bed and the water for every water column of the chunk. */
    public static void apply(ExpansionIsland island, ChunkAccess chunk) {
        if (!active(island)) return;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = chunk.getPos().getMinBlockX(); x <= chunk.getPos().getMaxBlockX(); x++)
            for (int z = chunk.getPos().getMinBlockZ(); z <= chunk.getPos().getMaxBlockZ(); z++) {
                Column c = ExpansionOcean23.column(island, x, z);
                if (!c.water()) continue;
                for (int y = c.bottomY(); y <= c.floorY(); y++) {
                    pos.set(x, y, z);
                    // The top two blocks of the bed are gravel in deep columns and sand elsewhere;
                    // the rest is stone.
                    Block b = y >= c.floorY() - 1 ? (c.deep() ? Blocks.GRAVEL : Blocks.SAND) : Blocks.STONE;
                    // Flag 0 writes without neighbour updates, as during chunk generation.
                    chunk.setBlockState(pos, b.defaultBlockState(), 0);
                }
                for (int y = c.floorY() + 1; y <= c.waterLevel(); y++)
                    chunk.setBlockState(pos.set(x, y, z), Blocks.WATER.defaultBlockState(), 0);
            }
        // Blocks were set directly, so these heightmaps must be rebuilt for later generation
        // steps.
        Heightmap.primeHeightmaps(chunk, EnumSet.of(Heightmap.Types.WORLD_SURFACE_WG,
            Heightmap.Types.OCEAN_FLOOR_WG, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES));
    }

    private static double smooth(double x) { x = Math.clamp(x, 0, 1); return x * x * (3 - 2 * x); }
    /**
     * Mixes the bits of v and returns a value in [0, 1) built from the top 53 bits.
     */
    private static double unit(long v) { v = (v ^ (v >>> 30)) * -4658895280553007687L; v = (v ^ (v >>> 27)) * -7723592293110705685L; return ((v ^ (v >>> 31)) >>> 11) * 0x1.0p-53; }

    /** Immutable ocean shape of a single column. */
    public record Column(int waterLevel, int floorY, boolean water, boolean deep, int bottomY, double influence) {
        public int depth() { return water ? waterLevel - floorY : 0; }
    }
}
