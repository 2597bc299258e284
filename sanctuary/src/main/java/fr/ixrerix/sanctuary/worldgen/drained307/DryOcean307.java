/*
 * Plans three or four dry warm ocean ruins around the world origin from the world seed, so the
 * same seed yields the same plan. plan samples base terrain columns from the host generator and
 * caches them up to a fixed budget. It then tests each candidate piece for a solid floor, free
 * headroom and reserved or protected space, and returns the chosen pieces as an unmodifiable list
 * of structure starts. While a piece is being placed, placing keeps its bounding box in a
 * thread-local so isPlacing and mayWrite can answer for the current thread.
 */
package fr.ixrerix.sanctuary.worldgen.drained307;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

/**
 * Plans dry warm ocean-ruin pieces on solid floors of the host generator and tracks, per thread,
 * the bounding box of the piece currently being placed.
 */
public final class DryOcean307 {
    /**
     * Structure key resolved from the registry when plan builds each start.
     */
    public static final ResourceKey<Structure> KEY = ResourceKey.create(Registries.STRUCTURE,
            SanctuaryMod.id("drained_ocean_ruin"));
    /**
     * Registration happens as a side effect of class initialisation; the codec is supplied lazily
     * through the lambda.
     */
    public static final StructureType<DryOceanStructure307> TYPE = Registry.register(
            BuiltInRegistries.STRUCTURE_TYPE,
            SanctuaryMod.id("drained_ocean_v307"), () -> DryOceanStructure307.CODEC);
    public static final StructurePieceType PIECE = Registry.register(BuiltInRegistries.STRUCTURE_PIECE,
            SanctuaryMod.id("drained_ocean_piece_v307"), DryOceanPiece307::new);

    /**
     * Box of the piece this thread is placing, or no entry while nothing is being placed.
     */
    private static final ThreadLocal<BoundingBox> PLACING = new ThreadLocal<>();

    private DryOcean307() {
    }

    public static void register() {
        // Calling this runs the static registrations above.
    }

    public static boolean isPlacing() {
        return PLACING.get() != null;
    }

    /**
     * Returns false when no placement is running; otherwise tests the position against the
     * inclusive bounds of the current box.
     */
    public static boolean mayWrite(BlockPos position) {
        BoundingBox box = PLACING.get();
        return box != null && box.isInside(position);
    }

    /**
     * Saves the outer box and restores it in finally, even if the action throws, so nested calls
     * return to the enclosing box. When there was no outer box the entry is removed rather than
     * set to null.
     */
    static void placing(BoundingBox box, Runnable action) {
        BoundingBox previous = PLACING.get();
        PLACING.set(box);
        try {
            action.run();
        } finally {
            if (previous == null) {
                PLACING.remove();
            } else {
                PLACING.set(previous);
            }
        }
    }

    /**
     * For each attempt, picks a point on a ring around the origin and scans upward for a usable
     * floor. Each floor gets a new candidate piece, and the first one that passes every test
     * becomes a start. Stops after 512 attempts, after enough ruins or when the column budget runs
     * out.
     */
    public static List<StructureStart> plan(ServerLevel level, SanctuaryChunkGenerator host) {
        List<StructureStart> planned = new ArrayList<>();
        // Cache keyed by x and z only, with y fixed at 0, so each terrain column is fetched from
        // the host at most once per plan.
        Map<Long, NoiseColumn> columns = new HashMap<>();
        Map<String, Integer> rejected = new TreeMap<>();
        // Mixing the world seed with a fixed constant keeps the plan repeatable for a world. Every
        // random draw below must stay in the same order to keep that.
        Random random = new Random(level.getSeed() ^ 0x3070cea1L);
        BiFunction<Integer, Integer, NoiseColumn> column = (x, z) -> {
            long key = BlockPos.asLong(x, 0, z);
            NoiseColumn loaded = columns.get(key);
            if (loaded == null) {
                // Once 8000 distinct columns are cached, the next uncached request throws Budget
                // and ends all planning, although starts already planned are kept.
                if (columns.size() >= 8_000) {
                    throw new Budget();
                }
                loaded = host.aerialBaseColumn24(x, z);
                columns.put(key, loaded);
            }
            return loaded;
        };
        // A host diameter of exactly 1024 asks for 4 ruins; any other diameter asks for 3.
        int wanted = host.initialDiameter() == 1024 ? 4 : 3;
        try {
            for (int attempt = 0; attempt < 512 && planned.size() < wanted; attempt++) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // Distance is 10% to 37% of the diameter; for 1024 that is about 102 to 379 blocks
                // from the origin.
                double distance = host.initialDiameter() * (0.10 + random.nextDouble() * 0.27);
                int x = (int) (Math.cos(angle) * distance);
                int z = (int) (Math.sin(angle) * distance);
                // Rejects points within 48 blocks horizontally of the centre of any ruin already
                // planned.
                if (planned.stream().anyMatch(start -> Math.hypot(
                        start.getBoundingBox().getCenter().getX() - x,
                        start.getBoundingBox().getCenter().getZ() - z) < 48.0)) {
                    continue;
                }
                NoiseColumn source = column.apply(x, z);
                // A floor at y needs a solid block at y-1 and air at y and y+6. A floor that
                // passes but whose piece is rejected lets the scan continue to higher y.
                for (int y = 60; y <= 174; y++) {
                    if (!source.getBlock(y - 1).isSolid()
                            || !source.getBlock(y).isAir()
                            || !source.getBlock(y + 6).isAir()) {
                        continue;
                    }
                    // Template is one of warm_2, 3, 4, 5 or 8, with a random rotation and its own
                    // seed for the piece.
                    DryOceanPiece307 candidate = new DryOceanPiece307(
                            level.getStructureTemplateManager(),
                            "underwater_ruin/warm_" + new int[] {2, 3, 4, 5, 8}[random.nextInt(5)],
                            new BlockPos(x, y, z), Rotation.values()[random.nextInt(4)], random.nextLong());
                    BoundingBox box = candidate.getBoundingBox();
                    // The box is widened by one block horizontally and two vertically before the
                    // host checks it against its other structures.
                    if (host.intersectsExperimentalStructures(box.minX() - 1, box.minY() - 2, box.minZ() - 1,
                            box.maxX() + 1, box.maxY() + 2, box.maxZ() + 1)) {
                        rejected.merge("reserved", 1, Integer::sum);
                        continue;
                    }
                    int anchoredColumns = 0;
                    int inspectedColumns = 0;
                    boolean viable = true;
                    // Visits every column under the footprint, and both loops stop as soon as one
                    // column fails clearance.
                    for (int sampleX = box.minX(); viable && sampleX <= box.maxX(); sampleX++) {
                        for (int sampleZ = box.minZ(); viable && sampleZ <= box.maxZ(); sampleZ++) {
                            NoiseColumn sampled = column.apply(sampleX, sampleZ);
                            inspectedColumns++;
                            // A column counts as anchored when both blocks under the floor are
                            // solid.
                            if (sampled.getBlock(y - 1).isSolid() && sampled.getBlock(y - 2).isSolid()) {
                                anchoredColumns++;
                            }
                            // Every block from the floor up to one above the box top must be air
                            // and not protected by the host.
                            for (int sampleY = y; sampleY <= box.maxY() + 1; sampleY++) {
                                if (!sampled.getBlock(sampleY).isAir()
                                        || host.protectsDecoration(new BlockPos(sampleX, sampleY, sampleZ))) {
                                    viable = false;
                                    break;
                                }
                            }
                        }
                    }
                    // At least 90% of the columns must be anchored. With 200 columns, 179 fails
                    // (17900 < 18000) and 180 passes.
                    if (!viable || anchoredColumns * 100 < inspectedColumns * 90) {
                        rejected.merge("cave-floor-or-clearance", 1, Integer::sum);
                        continue;
                    }
                    // A start is anchored in the chunk holding the origin column, and a second
                    // start in an already used chunk is not added.
                    ChunkPos anchor = new ChunkPos(x >> 4, z >> 4);
                    if (planned.stream().anyMatch(start -> start.getChunkPos().equals(anchor))) {
                        continue;
                    }
                    // Start with reference count 0 holding just this one piece.
                    planned.add(new StructureStart(level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                            .getOrThrow(KEY).value(), anchor, 0, new PiecesContainer(List.of(candidate))));
                    // Leaves the y scan once a ruin is planned, so the next attempt picks a new
                    // point.
                    break;
                }
            }
        } catch (Budget ignored) {
            // Running out of the column budget is logged as a rejection reason, not treated as an
            // error.
            rejected.merge("column-budget", 1, Integer::sum);
        }
        SanctuaryMod.LOGGER.info("Drained307 seed {}: {} / {} dry ruins, {} columns; {}",
                level.getSeed(), planned.size(), wanted, columns.size(), rejected);
        // The caller receives an unmodifiable copy.
        return List.copyOf(planned);
    }

    /**
     * Thrown only by the column lookup, to break out of every nested loop at once.
     */
    private static final class Budget extends RuntimeException {
    }
}
