/*
 * Searches for a site where the vanilla plains village can be laid out below ground inside a
 * carved cavern on the origin island. search walks candidate chunks and floor heights and calls
 * nativeStart, which lets vanilla jigsaw generation choose the pieces. It then runs certify on the
 * terrain around a cavern, and access finds a way into it. The first candidate that passes every
 * check becomes a StructureStart with the cavern as its first piece. All terrain reads go through
 * column, whose cache is capped and aborts the whole search with BudgetExceeded. Each refusal
 * increments a named counter, and these counters are logged and returned with the plan.
 */
package fr.ixrerix.sanctuary.worldgen.underground306;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainerFactory;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.densityfunction.SamplerContext;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;

/**
 * Turns the native plains-village planner into one certified underground start. The vanilla
 * builder chooses every house and street; we only reject or move complete candidates.
 */
public final class VillagePlanner306 {
   private final SanctuaryChunkGenerator host;
   private final ServerLevel level;
   private final ExpansionIsland root;
   /**
    * Cache of base noise columns keyed by BlockPos.asLong(x, 0, z), shared by certify and access
    * across all candidates, so a column sampled twice is computed once.
    */
   private final Map<Long, NoiseColumn> columns = new HashMap<>();
   /**
    * Counts keyed by refusal reason, kept in first-seen order for the log. On success it also
    * holds final stats such as houses, native-pieces, columns and best-floor-percent.
    */
   private final Map<String, Integer> diagnostics = new LinkedHashMap<>();
   /**
    * Cap on distinct cached columns; the next new column past it throws BudgetExceeded.
    */
   private static final int MAX_COLUMNS = 32000;

   private VillagePlanner306(ServerLevel level, SanctuaryChunkGenerator host) {
      this.level = level;
      this.host = host;
      // The island flagged as origin supplies the seed, random state and footprint tests; a source
      // with no such island fails here with NoSuchElementException.
      this.root = host.source().islands().stream().filter(ExpansionIsland::origin).findFirst().orElseThrow();
   }

   /**
    * A refused plan, whether from no fitting site or an exhausted column budget, has null start
    * and cavern, so callers must check start() before use.
    */
   public static Village306.Plan plan(ServerLevel level, SanctuaryChunkGenerator host) {
      VillagePlanner306 p = new VillagePlanner306(level, host);
      long began = System.nanoTime();
      Village306.Plan result;
      try {
         result = p.search();
      } catch (BudgetExceeded exhausted) {
         p.reject("column-budget");
         result = new Village306.Plan(null, null, Map.copyOf(p.diagnostics));
      }
      SanctuaryMod.LOGGER.info("Village306 seed {} size {}: {}, {} columns, {} ms; {}", new Object[]{level.getSeed(),
         host.initialDiameter(), result.start() == null ? "REFUSED" : result.start().getBoundingBox(),
         p.columns.size(), (System.nanoTime() - began) / 1_000_000L, result.diagnostics()});
      return result;
   }

   /**
    * Also used for the non-refusal "attempts" counter, one per chunk/floor pair tried.
    */
   private void reject(String why) {
      this.diagnostics.merge(why, 1, Integer::sum);
   }

   /**
    * Thrown only from column to unwind from any depth of search back to plan.
    */
   private static final class BudgetExceeded extends RuntimeException {}

   private NoiseColumn column(int x, int z) {
      long key = BlockPos.asLong(x, 0, z);
      NoiseColumn found = this.columns.get(key);
      if (found == null) {
         if (this.columns.size() >= MAX_COLUMNS) {
            throw new BudgetExceeded();
         }
         // The origin island's random state is used for every column, whatever island the
         // coordinates fall on.
         found = this.host.getBaseColumn(x, z, this.level, this.host.randomState(this.root));
         this.columns.put(key, found);
      }
      return found;
   }

   private boolean solid(int x, int y, int z) {
      BlockState b = this.column(x, z).getBlock(y);
      // Waterlogged solid blocks are rejected because their fluid state is not empty.
      return b.isSolid() && b.getFluidState().isEmpty();
   }

   private Village306.Plan search() {
      ArrayList<ChunkPos> candidates = new ArrayList<>();
      // Phase takes the low 16 bits of the mixed seed as an angle in [0, 2π), so each seed rotates
      // the whole candidate pattern.
      double phase = (mix(this.root.seed()) & 65535L) * Math.PI * 2.0 / 65536.0;
      for (int ring = 0; ring < 3; ring++) {
         for (int angle = 0; angle < 8; angle++) {
            double a = phase + angle * Math.PI / 4.0 + ring * 0.19;
            // Inner rings use 8 angles at 0.12, 0.175 and 0.23 of the diameter. With diameter
            // 1000, phase 0, ring 0 and angle 0, the radius is 120, giving block (120, 0) and
            // chunk (7, 0). The >> 4 floors negative values, so block -1 maps to chunk -1.
            double radius = this.host.initialDiameter() * (0.12 + ring * 0.055);
            candidates.add(new ChunkPos((int) Math.round(Math.cos(a) * radius) >> 4, (int) Math.round(Math.sin(a) * radius) >> 4));
         }
      }
      for (int ring = 0; ring < 3; ring++) {
         for (int angle = 0; angle < 12; angle++) {
            double a = phase + angle * Math.PI / 6.0 + ring * 0.17;
            // Outer rings use 12 angles at 0.27, 0.325 and 0.38 of the diameter, and positions
            // already listed are skipped.
            double radius = this.host.initialDiameter() * (0.27 + ring * 0.055);
            ChunkPos at = new ChunkPos((int) Math.round(Math.cos(a) * radius) >> 4, (int) Math.round(Math.sin(a) * radius) >> 4);
            if (!candidates.contains(at)) {
               candidates.add(at);
            }
         }
      }
      for (ChunkPos chunk : candidates) {
         // Floors are tried in this order for each chunk, and the first fully passing pair wins.
         for (int floor : new int[]{112, 144, 80, 176, 208, 192}) {
            this.reject("attempts");
            StructureStart start = this.nativeStart(chunk, floor);
            if (!start.isValid()) {
               this.reject("native-refused");
               continue;
            }
            long houses = start.getPieces().stream().filter(p -> p instanceof PoolElementStructurePiece pool
               && pool.getElement().toString().contains("/houses/")).count();
            if (houses < 6L) {
               this.reject("too-few-houses");
               // Breaks out of the floor loop, so the remaining floors of this chunk are skipped
               // and the next chunk is tried.
               break;
            }
            ArrayList<BoundingBox> volumes = new ArrayList<>();
            for (StructurePiece piece : start.getPieces()) {
               BoundingBox b = piece.getBoundingBox();
               // Each piece box grows 10 blocks sideways and at least from floor-10 to floor+19
               // vertically, or 2 below and 12 above the piece if that is larger. Example at floor
               // 112 with a piece spanning y 112 to 120: minY = min(102, 110) = 102 and maxY =
               // max(131, 132) = 132.
               volumes.add(new BoundingBox(b.minX() - 10, Math.min(floor - 10, b.minY() - 2), b.minZ() - 10,
                  b.maxX() + 10, Math.max(floor + 19, b.maxY() + 12), b.maxZ() + 10));
            }
            BoundingBox bounds = VillageCavern306.bounds(volumes);
            // The union must span at most 240 blocks per axis and stay within 128 blocks of the
            // chunk's edges.
            if (bounds.getXSpan() > 240 || bounds.getZSpan() > 240 || bounds.minX() < chunk.getMinBlockX() - 128
               || bounds.maxX() > chunk.getMaxBlockX() + 128 || bounds.minZ() < chunk.getMinBlockZ() - 128
               || bounds.maxZ() > chunk.getMaxBlockZ() + 128) {
               this.reject("reference-range");
               continue;
            }
            if (this.host.intersectsExperimentalStructures(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(),
               bounds.maxY(), bounds.maxZ())) {
               this.reject("reserved");
               continue;
            }
            boolean outside = false;
            for (BoundingBox b : volumes) {
               // Only two opposite corners of each volume footprint are tested against the island.
               if (!this.root.contains(b.minX(), b.minZ()) || !this.root.contains(b.maxX(), b.maxZ())) {
                  outside = true;
                  break;
               }
            }
            if (outside) {
               this.reject("outside-island");
               continue;
            }
            // A provisional cavern uses the chunk middle as its entrance, so terrain is certified
            // before any access search is spent.
            VillageCavern306 cavity = new VillageCavern306(floor, mix(this.root.seed() ^ chunk.pack()),
               new BlockPos(chunk.getMiddleBlockX(), floor, chunk.getMiddleBlockZ()), volumes);
            String refusal = this.certify(cavity);
            if (refusal != null) {
               this.reject(refusal);
               continue;
            }
            // On success access appends its tunnel boxes to volumes, so the rebuilt cavern below
            // includes the passage.
            BlockPos entrance = this.access(start, cavity, volumes, chunk);
            if (entrance == null) {
               this.reject("no-access");
               continue;
            }
            cavity = new VillageCavern306(floor, mix(this.root.seed() ^ chunk.pack()), entrance, volumes);
            BoundingBox completed = cavity.getBoundingBox();
            // The completed box is larger once the tunnel is included. It is checked again for
            // reserved structures, island corners and the 128-block reference range.
            if (this.host.intersectsExperimentalStructures(completed.minX(), completed.minY(), completed.minZ(),
               completed.maxX(), completed.maxY(), completed.maxZ()) || !this.root.contains(completed.minX(), completed.minZ())
               || !this.root.contains(completed.maxX(), completed.maxZ()) || completed.minX() < chunk.getMinBlockX() - 128
               || completed.maxX() > chunk.getMaxBlockX() + 128 || completed.minZ() < chunk.getMinBlockZ() - 128
               || completed.maxZ() > chunk.getMaxBlockZ() + 128) {
               this.reject("access-reservation");
               continue;
            }
            // Certifies again, because the tunnel adds new sample columns.
            if (this.certify(cavity) != null) {
               this.reject("access-terrain");
               continue;
            }
            List<StructurePiece> pieces = new ArrayList<>();
            // The cavern comes first so it is placed before the vanilla pieces.
            pieces.add(cavity);
            pieces.addAll(start.getPieces());
            StructureStart complete = new StructureStart(level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
               .getOrThrow(Village306.KEY).value(), chunk, 0, new PiecesContainer(pieces));
            // These put calls overwrite, rather than add to, any earlier counts under the same
            // keys.
            this.diagnostics.put("houses", (int) houses);
            this.diagnostics.put("native-pieces", start.getPieces().size());
            this.diagnostics.put("columns", this.columns.size());
            return new Village306.Plan(complete, cavity, Map.copyOf(this.diagnostics));
         }
      }
      this.reject("no-fitting-site");
      return new Village306.Plan(null, null, Map.copyOf(this.diagnostics));
   }

   /**
    * Samples the cavern box on a 6-block grid offset 2 from its minimum corner, using only cells
    * where roofAt is at least floor+2. A cell counts as floored if it is solid 10 below the floor.
    * It counts as covered if there are two stacked solid blocks within 14 above the roof. Any
    * fluid in the column from floor-10 to roof+2, checked every 2 blocks, refuses at once. Null
    * means the terrain passed.
    */
   private String certify(VillageCavern306 cavity) {
      BoundingBox b = cavity.getBoundingBox();
      int count = 0;
      int floors = 0;
      int roofs = 0;
      for (int z = b.minZ() + 2; z <= b.maxZ(); z += 6) {
         for (int x = b.minX() + 2; x <= b.maxX(); x += 6) {
            int roof = cavity.roofAt(x, z);
            int floor = cavity.floorY();
            if (roof >= floor + 2) {
               count++;
               if (this.solid(x, floor - 10, z)) {
                  floors++;
               }
               boolean covered = false;
               for (int y = roof + 1; y <= roof + 14; y++) {
                  if (this.solid(x, y, z) && this.solid(x, y + 1, z)) {
                     covered = true;
                     break;
                  }
               }
               if (covered) {
                  roofs++;
               }
               for (int y = floor - 10; y <= roof + 2; y += 2) {
                  if (!this.column(x, z).getBlock(y).getFluidState().isEmpty()) {
                     return "fluid";
                  }
               }
            }
         }
      }
      // Keeps the best integer percentage across every certify call that reaches here; fluid
      // refusals return before this line.
      this.diagnostics.merge("best-floor-percent", count == 0 ? 0 : (floors * 100 / count), Math::max);
      // Needs at least 80% floored cells and 70% covered cells. With 50 counted cells, 40 floored
      // passes and 39 fails; at least 35 must be covered.
      if (count == 0 || floors < count * 0.80) {
         return "thin-foundation";
      }
      return roofs < count * 0.70 ? "insufficient-cover" : null;
   }

   /**
    * Streets are tried farthest from the village centre first. From each street centre the code
    * walks every horizontal direction in 3-block steps up to 48. It stops a direction on leaving
    * 116 blocks of the chunk middle, leaving the island, touching reserved structures, lacking
    * solid ground at floor-5, or meeting fluid between floor-5 and floor+6. Each accepted step
    * adds a 17-by-18-by-17 box. The walk succeeds at the first point where roofAt is negative and
    * the blocks at floor and floor+2 are air. Only then does it mutate the caller's volumes.
    */
   private BlockPos access(StructureStart start, VillageCavern306 cave, List<BoundingBox> volumes, ChunkPos origin) {
      int floor = cave.floorY();
      BlockPos centre = start.getBoundingBox().getCenter();
      List<StructurePiece> streets = start.getPieces().stream().filter(p -> p instanceof PoolElementStructurePiece pool
         && pool.getElement().toString().contains("/streets/")).sorted(Comparator.comparingDouble((StructurePiece p) ->
         p.getBoundingBox().getCenter().distSqr(centre)).reversed()).toList();
      for (StructurePiece street : streets) {
         BlockPos at = street.getBoundingBox().getCenter();
         for (Direction dir : Direction.Plane.HORIZONTAL) {
            List<BoundingBox> path = new ArrayList<>();
            for (int step = 0; step <= 48; step += 3) {
               int x = at.getX() + dir.getStepX() * step;
               int z = at.getZ() + dir.getStepZ() * step;
               if (Math.abs(x - origin.getMiddleBlockX()) > 116 || Math.abs(z - origin.getMiddleBlockZ()) > 116
                  || !this.root.contains(x, z)) {
                  break;
               }
               BoundingBox box = new BoundingBox(x - 8, floor - 5, z - 8, x + 8, floor + 12, z + 8);
               if (this.host.intersectsExperimentalStructures(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())
                  || !this.solid(x, floor - 5, z)) {
                  break;
               }
               boolean fluid = false;
               for (int y = floor - 5; y <= floor + 6; y++) {
                  if (!this.column(x, z).getBlock(y).getFluidState().isEmpty()) {
                     fluid = true;
                  }
               }
               if (fluid) {
                  break;
               }
               path.add(new BoundingBox(x - 8, floor - 5, z - 8, x + 8, floor + 12, z + 8));
               if (cave.roofAt(x, z) < 0 && this.column(x, z).getBlock(floor).isAir() && this.column(x, z).getBlock(floor + 2).isAir()) {
                  volumes.addAll(path);
                  return new BlockPos(x, floor, z);
               }
            }
         }
      }
      // The fallback scans the cavern box on a 4-block grid for a projecting point with air at
      // floor and floor+2 and solid ground 5 below. It adds no tunnel volumes.
      BoundingBox b = cave.getBoundingBox();
      for (int z = b.minZ(); z <= b.maxZ(); z += 4) {
         for (int x = b.minX(); x <= b.maxX(); x += 4) {
            if (cave.projects(x, z) && this.column(x, z).getBlock(floor).isAir()
               && this.column(x, z).getBlock(floor + 2).isAir() && this.solid(x, floor - 5, z)) {
               return new BlockPos(x, floor, z);
            }
         }
      }
      return null;
   }

   /**
    * Round-trips vanilla village_plains through its codec as JSON. It swaps in the underground
    * start pool with a jigsaw size of 6 and an 80-block spread. It removes terrain adaptation and
    * heightmap projection, then pins the start to the absolute floor. The structure is rebuilt on
    * every call. The result may be invalid, and deep dark biomes are refused.
    */
   private StructureStart nativeStart(ChunkPos chunk, int floor) {
      Registry<Structure> registry = this.level.registryAccess().lookupOrThrow(Registries.STRUCTURE);
      RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, this.level.registryAccess());
      Structure original = registry.getValue(Identifier.withDefaultNamespace("village_plains"));
      // deepCopy keeps the edits below off the encoded tree.
      JsonObject json = Structure.DIRECT_CODEC.encodeStart(ops, original).getOrThrow().getAsJsonObject().deepCopy();
      json.addProperty("start_pool", "sanctuary:underground306/zombie_plains_starts");
      json.addProperty("size", 6);
      json.addProperty("max_distance_from_center", 80);
      json.addProperty("terrain_adaptation", "none");
      json.remove("project_start_to_heightmap");
      JsonObject height = new JsonObject();
      height.addProperty("absolute", floor);
      json.add("start_height", height);
      Structure structure = Structure.DIRECT_CODEC.parse(ops, json).getOrThrow();
      RandomState random = this.host.randomState(this.root);
      ProtoChunk proto = new ProtoChunk(chunk, UpgradeData.EMPTY, this.level,
         PalettedContainerFactory.create(this.level.registryAccess()), null);
      return structure.generate(registry.getOrThrow(Village306.KEY), this.level.dimension(), this.level.registryAccess(),
         new FloorView(this.host, this.level, floor), this.host.getBiomeSource(),
         random.createClimateSampler(SamplerContext.builder().enableCaches().build()), random,
         this.level.getStructureTemplateManager(), this.root.seed(), chunk, 0, proto, b -> !b.is(Biomes.DEEP_DARK));
   }

   /**
    * Generator view that reports the fixed floor as base height for every column while delegating
    * real columns and random state to the host.
    */
   private static final class FloorView extends ExpansionChunkGenerator {
      final SanctuaryChunkGenerator host;
      final int floor;

      FloorView(SanctuaryChunkGenerator host, ServerLevel level, int floor) {
         super(host.source(), host.initialDiameter(), true);
         this.host = host;
         this.floor = floor;
         // Sets the inherited registries field to the level's registries.
         this.registries = level.registryAccess();
      }

      @Override
      public int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor height, RandomState state) {
         return this.floor;
      }

      @Override
      public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor height, RandomState state) {
         return this.host.getBaseColumn(x, z, height, state);
      }

      @Override
      public RandomState randomState(ExpansionIsland island) {
         return this.host.randomState(island);
      }
   }

   // SplitMix64-style bit finalizer.
   private static long mix(long v) {
      // Feeds both the ring phase and the per-chunk cavern seed, which is the root seed XOR the
      // packed chunk position.
      v = (v ^ v >>> 30) * -4658895280553007687L;
      v = (v ^ v >>> 27) * -7723592293110705685L;
      return v ^ v >>> 31;
   }
}
