/*
 * Checks that every registered Sanctuary structure piece type reloads the pieces it saved, and
 * that generation 24 starts each aerial site once. The first test builds one piece per type from
 * real plans over a 724-block disc island and saves it as the host does. It reloads each piece
 * through its registered type and requires the same class, the same box and an equal saved tag. It
 * also requires a room whose box was shifted to be refused. The second test drives
 * createStructures through a map-backed StructureManager and counts the starts it records.
 */
package fr.ixrerix.sanctuary.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPiece24;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlan24;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialStructures24;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialPlanner24;
import fr.ixrerix.sanctuary.worldgen.city.LostCityFoundationPiece16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPiece;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPiece15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPiece16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPiece20;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPiece21;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlan;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityPlanner16;
import fr.ixrerix.sanctuary.worldgen.city.LostCitySupportPiece15;
import fr.ixrerix.sanctuary.worldgen.city.LostCitySupportPiece16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUnderground16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUndergroundPiece15;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUndergroundPiece16;
import fr.ixrerix.sanctuary.worldgen.city.LostCityUndergroundPiece20;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePiece19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePiece20;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePiece21;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePlan19;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritagePlanner19;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryPiece23;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryPlan23;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPiece17;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPiece20;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPlan17;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsPlanner17;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPiece21;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPiece22;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlan21;
import fr.ixrerix.sanctuary.worldgen.transit.TransitPlanner21;
import fr.ixrerix.sanctuary.worldgen.underground306.VillageCavern306;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.junit.jupiter.api.Test;

/** Every registered structure piece type rebuilds the pieces it saved, as a world reload does. */
class StructurePiecesTest {
    /**
     * Seed 42 and diameter 512, over columns that are stone from y 40 up to 200 - distance / 16
     * within 256 blocks of the centre and air elsewhere; at distance 160 the stone tops out at y
     * 190. SanctuaryChunkGeneratorTest shares this plan.
     */
    static final AerialPlan24 AERIAL = AerialPlanner24.plan(42L, 512, (x, z) -> new NoiseColumn(0, IntStream.range(0, 384)
            .mapToObj(y -> y >= 40 && y <= 200 - (int) (Math.hypot(x, z) / 16) && Math.hypot(x, z) < 256
                    ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState()).toArray(BlockState[]::new)));

    /** What the host writes for a piece: its box, its depth and the piece's own data. */
    private static CompoundTag save(StructurePiece piece) throws ReflectiveOperationException {
        // "BB" holds min then max corners, and "GD" holds depth 0, followed by whatever the piece
        // writes itself.
        BoundingBox box = piece.getBoundingBox();
        CompoundTag tag = new CompoundTag();
        tag.putIntArray("BB", new int[] {box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()});
        tag.putInt("GD", 0);
        // addAdditionalSaveData is protected, so it is reached by reflection; the context passed
        // is null, so every piece must write its data without one.
        Method data = StructurePiece.class.getDeclaredMethod("addAdditionalSaveData", StructurePieceSerializationContext.class, CompoundTag.class);
        data.setAccessible(true);
        data.invoke(piece, null, tag);
        return tag;
    }

    @Test
    void everyPieceTypeReloadsWhatItSavedAndRefusesAMovedBox() throws ReflectiveOperationException {
        // Started before the registry lookups below.
        Launcher.start();
        DiscTerrain island = new DiscTerrain(724);
        // The first parcel of the first district of a city planned with seed 42, centred at (0, 0)
        // on the 724-block disc island; five parcel piece types share this one parcel.
        LostCityPlan.Parcel parcel = LostCityPlanner.plan(42L, 0, 0, 724, true, island::ground).districts().getFirst().parcels().getFirst();
        LostCityPlan city16 = LostCityPlanner16.plan(42L, 0, 0, 724, true, island).surface();
        LostCityUnderground16.Module module16 = LostCityUnderground16.plan(42L, city16, island).networks().getFirst().modules().getFirst();
        // Adapts the disc island to the underground planner's terrain, marking no position as
        // protected.
        LostCityUnderground15.Module module15 = LostCityUnderground15.plan(42L, city16, new LostCityUnderground15.Terrain() {
            public boolean solid(int x, int y, int z) { return island.solid(x, y, z); }
            public boolean protectedAt(int x, int y, int z) { return false; }
            public boolean owns(int x, int z) { return island.owns(x, z); }
        }).networks().getFirst().modules().getFirst();
        RuinsPlan17.Room room = RuinsPlanner17.plan(42L, 0, 0, 724, island).networks().getFirst().rooms().getFirst();
        HeritagePlan19 heritage = HeritagePlanner19.plan(42L, 0, 0, 724, island);
        TransitPlan21.Module transit = TransitPlanner21.plan(42L, 0, 0, 724, island).modules().getFirst();
        AerialPlan24.Site site = AERIAL.sites().getFirst();
        LostCityPlanner16.Fallback reservation = new LostCityPlanner16.Fallback(0, 0, 49, 49, 190, 178, 230,
                List.of(new LostCityPlanner16.Anchor(10, 160, 10, 12, 177, 12)));
        // Keys are registry paths under the Sanctuary namespace; the linked map keeps insertion
        // order for the loop.
        Map<String, StructurePiece> pieces = new LinkedHashMap<>();
        pieces.put("lost_city_parcel", new LostCityPiece(parcel));
        pieces.put("lost_city_parcel_v15", new LostCityPiece15(parcel));
        pieces.put("lost_city_parcel_v16", new LostCityPiece16(parcel));
        pieces.put("lost_city_parcel_v20", new LostCityPiece20(parcel));
        pieces.put("lost_city_parcel_v21", new LostCityPiece21(parcel));
        pieces.put("lost_city_underground_v15", new LostCityUndergroundPiece15(module15));
        pieces.put("lost_city_underground_v16", new LostCityUndergroundPiece16(module16));
        // Some types reuse another version's plan: v20 underground uses the v16 module, and both
        // transit versions use the same module.
        pieces.put("lost_city_underground_v20", new LostCityUndergroundPiece20(module16));
        pieces.put("lost_city_support_v15", new LostCitySupportPiece15(new LostCityPlanner15.Support(0, 0, 4, 170, 4, 6, 180, 6, 9L)));
        pieces.put("lost_city_support_v16", new LostCitySupportPiece16(new LostCityPlanner16.Support(0, 0, 4, 170, 4, 6, 180, 6, 9L)));
        pieces.put("lost_city_foundation_v16", new LostCityFoundationPiece16(reservation, 9L));
        pieces.put("forgotten_room_v17", new RuinsPiece17(room));
        pieces.put("forgotten_room_v20", new RuinsPiece20(room));
        pieces.put("heritage_piece_v19", new HeritagePiece19(heritage.sites().getFirst()));
        pieces.put("heritage_piece_v20", new HeritagePiece20(heritage.segments().getFirst()));
        pieces.put("heritage_piece_v21", new HeritagePiece21(heritage.sites().getLast()));
        pieces.put("industrial_transit_module_v21", new TransitPiece21(transit));
        pieces.put("industrial_transit_module_v22", new TransitPiece22(transit));
        pieces.put("mineral_sanctuary_piece_v23", new MineralSanctuaryPiece23(new MineralSanctuaryPlan23.Chamber(-40, 120, -36, 79, 27, 73, 2, 9L)));
        pieces.put("aerial_piece_v24", new AerialPiece24(site));
        pieces.put("village_cavern_v306", new VillageCavern306(112, 306L, new BlockPos(30, 112, 30), List.of(new BoundingBox(0, 100, 0, 60, 140, 60))));
        for (Map.Entry<String, StructurePiece> entry : pieces.entrySet()) {
            // A null type here means the key has no registered piece type.
            var type = BuiltInRegistries.STRUCTURE_PIECE.getValue(SanctuaryMod.id(entry.getKey()));
            assertNotNull(type, entry.getKey());
            CompoundTag saved = save(entry.getValue());
            // Loading gets a copy, so the saved tag stays untouched for the comparison at the end
            // of the loop.
            StructurePiece loaded = type.load(null, saved.copy());
            assertEquals(entry.getValue().getClass(), loaded.getClass(), entry.getKey());
            assertEquals(entry.getValue().getBoundingBox(), loaded.getBoundingBox(), entry.getKey());
            // Saving the loaded piece must give an equal tag, so nothing is lost or added in a
            // save–load–save round trip.
            assertEquals(saved, save(loaded), entry.getKey() + " saves again what it loaded");
        }
        // A saved room whose box no longer matches its plan is refused rather than placed elsewhere.
        CompoundTag moved = save(pieces.get("forgotten_room_v17"));
        BoundingBox box = pieces.get("forgotten_room_v17").getBoundingBox();
        // Shifts both x bounds by +1, so the saved box is the same size but no longer matches the
        // room's plan.
        moved.putIntArray("BB", new int[] {box.minX() + 1, box.minY(), box.minZ(), box.maxX() + 1, box.maxY(), box.maxZ()});
        assertThrows(IllegalArgumentException.class, () -> BuiltInRegistries.STRUCTURE_PIECE.getValue(SanctuaryMod.id("forgotten_room_v17")).load(null, moved));
    }

    @Test
    void generation24StartsEachAerialSiteInItsOwnStartChunkOnce() {
        Launcher.start();
        // A generation-24 generator given the shared aerial plan before any structures are
        // created.
        SanctuaryChunkGenerator generator = GenerationsTest.generator(GenerationsTest.source(24, List.of()), 24);
        generator.setAerialPlan24(AERIAL);
        // The aerial carrier structure is registered only when missing, guarded by containsKey,
        // before createStructures looks it up.
        Registry<Structure> structures = RegistryAccess.EMPTY.lookupOrThrow(Registries.STRUCTURE);
        if (!structures.containsKey(AerialStructures24.KEY.identifier())) {
            Registry.register(structures, AerialStructures24.KEY, new AerialStructures24.Carrier(new Structure.StructureSettings(null)));
        }
        // Stands in for world storage, keyed by chunk, so that set and get calls stay consistent
        // across calls.
        Map<ChunkPos, StructureStart> started = new HashMap<>();
        StructureManager manager = new StructureManager() {
            @Override public boolean shouldGenerateStructures() { return true; }
            @Override public StructureStart getStartForStructure(Structure structure, ChunkAccess chunk) { return started.get(chunk.getPos()); }
            @Override public void setStartForStructure(Structure structure, StructureStart start, ChunkAccess chunk) { started.put(chunk.getPos(), start); }
        };
        for (AerialPlan24.Site site : AERIAL.sites()) {
            // Each site's start chunk and its east neighbour are tried; only the start chunk may
            // receive a start.
            for (ChunkPos pos : List.of(new ChunkPos(site.startChunkX(), site.startChunkZ()), new ChunkPos(site.startChunkX() + 1, site.startChunkZ()))) {
                generator.createStructures(RegistryAccess.EMPTY, null, manager, new ChunkAccess(pos) {}, null, Level.OVERWORLD);
            }
        }
        // The count of starts must equal the count of sites, so no neighbour chunk got one and no
        // two sites share a start chunk.
        assertEquals(AERIAL.sites().size(), started.size(), "one start per site chunk, none beside it");
        for (AerialPlan24.Site site : AERIAL.sites()) {
            StructureStart start = started.get(new ChunkPos(site.startChunkX(), site.startChunkZ()));
            // Each start holds exactly one piece, and that piece carries its own site.
            assertEquals(List.of(site), start.getPieces().stream().map(piece -> ((AerialPiece24) piece).site()).toList());
            // Running createStructures again on a chunk that already has a start must keep the
            // same start object.
            generator.createStructures(RegistryAccess.EMPTY, null, manager, new ChunkAccess(start.getChunkPos()) {}, null, Level.OVERWORLD);
            assertSame(start, started.get(start.getChunkPos()), "a valid start is kept");
        }
    }
}
