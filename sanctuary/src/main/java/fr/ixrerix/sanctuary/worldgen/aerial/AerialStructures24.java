package fr.ixrerix.sanctuary.worldgen.aerial;

import com.mojang.serialization.MapCodec;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.expansion.ExpansionChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Registration and start placement of the generation-24 aerial sites. Starts come only from the
 * saved AerialPlan24, one piece per site in the site's start chunk; the structure type itself never
 * generates on its own.
 */
public final class AerialStructures24 {
    public static final ResourceKey<Structure> KEY = ResourceKey.create(Registries.STRUCTURE, SanctuaryMod.id("aerial_site"));
    public static final StructureType<Carrier> TYPE = Registry.register(BuiltInRegistries.STRUCTURE_TYPE, SanctuaryMod.id("aerial_site_v24"), () -> Carrier.CODEC);
    public static final StructurePieceType PIECE = Registry.register(BuiltInRegistries.STRUCTURE_PIECE, SanctuaryMod.id("aerial_piece_v24"), AerialPiece24::new);

    /** Site whose piece is being placed on this thread; null when no placement runs. */
    private static final ThreadLocal<AerialPlan24.Site> PLACING = new ThreadLocal<>();

    private AerialStructures24() {
    }

    /** Calling this runs the static registrations above. */
    public static void register() {
    }

    /**
     * True only inside placing(), and only on the thread running it.
     */
    public static boolean isPlacing() {
        return PLACING.get() != null;
    }

    /** Only the placing site's own box and waterfall claim may be written. */
    public static boolean mayWrite(BlockPos position) {
        AerialPlan24.Site site = PLACING.get();
        return site != null && site.mayWrite(position);
    }

    /** Restores the previous site in finally, so nested or failed placements stay balanced. */
    static void placing(AerialPlan24.Site site, Runnable action) {
        // Saved so an inner call restores the outer site instead of clearing it.
        AerialPlan24.Site previous = PLACING.get();
        PLACING.set(site);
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

    /** Id of the structure the site's start is saved under, as the census records it. */
    public static String structureId(AerialPlan24.Site site) {
        // Every site shares the one structure id; the site argument does not change the result.
        return KEY.identifier().toString();
    }

    public static void generate(ExpansionChunkGenerator generator, RegistryAccess registries, ChunkGeneratorStructureState state, StructureManager manager, ChunkAccess chunk, StructureTemplateManager templates, ResourceKey<Level> level) {
        // Only the overworld of a root-generation-24 Sanctuary generator, with structures enabled,
        // gets aerial starts.
        if (!Level.OVERWORLD.equals(level) || !manager.shouldGenerateStructures() || !(generator instanceof SanctuaryChunkGenerator sanctuary) || generator.rootGeneration() != 24) {
            return;
        }
        // Sites whose start chunk is this chunk; one chunk may hold several.
        List<AerialPlan24.Site> sites = sanctuary.aerialPlan24().atStartChunk(chunk.getPos().x(), chunk.getPos().z());
        if (sites.isEmpty()) {
            return;
        }
        // Throws if the aerial_site structure is not in the registry.
        Structure structure = registries.lookupOrThrow(Registries.STRUCTURE).getOrThrow(KEY).value();
        // An existing valid start is kept; its references carry over when it is rebuilt.
        StructureStart previous = manager.getStartForStructure(structure, chunk);
        if (previous != null && previous.isValid()) {
            return;
        }
        // One piece per site, all under a single start for the chunk.
        List<StructurePiece> pieces = sites.stream().<StructurePiece>map(AerialPiece24::new).toList();
        manager.setStartForStructure(structure, new StructureStart(structure, chunk.getPos(),
                previous == null ? 0 : previous.getReferences(), new PiecesContainer(pieces)), chunk);
    }

    /** Inert placement carrier for AerialPiece24; its starts come from generate. */
    public static final class Carrier extends Structure {
        public static final MapCodec<Carrier> CODEC = simpleCodec(Carrier::new);

        public Carrier(StructureSettings settings) {
            super(settings);
        }

        @Override
        protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
            // Never yields a generation point, so normal structure placement places nothing of
            // this type.
            return Optional.empty();
        }

        @Override
        public StructureType<?> type() {
            return TYPE;
        }
    }
}
