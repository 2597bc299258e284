/*
 * Attaches generation-23 metadata (island seed, sea level, optional temple foundation Y) to
 * structure starts, saves it in the start's tag under "sanctuary_native" and restores it on load.
 * On load, an ocean monument with metadata is regenerated from its island seed and shifted
 * vertically to match the saved pieces. While a start with metadata places blocks in a chunk, it
 * installs its sea level, hut scope and temple bounds in NativeStructurePlacement23 and
 * ExpeditionTemples002, then puts the previous values back.
 */
package fr.ixrerix.sanctuary.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import fr.ixrerix.sanctuary.expansion.ExpeditionTemples002;
import fr.ixrerix.sanctuary.expansion.NativeStructureMetadata23;
import fr.ixrerix.sanctuary.expansion.NativeStructurePlacement23;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pieces.PiecesContainer;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(StructureStart.class)
public abstract class NativeStructureStart23Mixin implements NativeStructureMetadata23 {
    /**
     * Null for starts without metadata; every hook here then behaves as vanilla.
     */
    @Unique private NativeStructureMetadata23.Data sanctuary$native23;

    @Override public NativeStructureMetadata23.Data sanctuary$native23() { return sanctuary$native23; }
    @Override public void sanctuary$native23(NativeStructureMetadata23.Data data) { sanctuary$native23 = data; }

    @WrapMethod(method = "createTag")
    private CompoundTag sanctuary$save23(StructurePieceSerializationContext context, ChunkPos chunk, Operation<CompoundTag> original) {
        CompoundTag tag = original.call(context, chunk);
        // A start with no metadata is saved as vanilla, and so is one whose tag id is "INVALID" or
        // missing (the default yields "INVALID").
        if (sanctuary$native23 == null || tag.getStringOr("id", "INVALID").equals("INVALID")) return tag;
        CompoundTag metadata = new CompoundTag();
        // The generation marker is what sanctuary$read checks; a tag without 23 here is treated as
        // carrying no metadata.
        metadata.putInt("generation", 23);
        metadata.putLong("island_seed", sanctuary$native23.islandSeed());
        metadata.putInt("sea_level", sanctuary$native23.seaLevel());
        // The foundation Y is optional and written only when present, so an absent key reads back
        // as null.
        if (sanctuary$native23.templeFoundationMinY() != null)
            metadata.putInt("temple_foundation_min_y", sanctuary$native23.templeFoundationMinY());
        tag.put("sanctuary_native", metadata);
        return tag;
    }

    @WrapMethod(method = "loadStaticStart")
    private static StructureStart sanctuary$load23(
            StructurePieceSerializationContext context,
            CompoundTag tag,
            long seed,
            Operation<StructureStart> original
    ) {
        StructureStart start = original.call(context, tag, seed);
        NativeStructureMetadata23.Data data = sanctuary$read(tag);
        // Metadata is attached only to a non-null, valid start; a start that loads as invalid gets
        // none, even if its tag carries it.
        if (start != null && start.isValid() && data != null) {
            ((NativeStructureMetadata23) start).sanctuary$native23(data);
        }
        return start;
    }

    @WrapOperation(method = "loadStaticStart", at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/levelgen/structure/structures/OceanMonumentStructure;regeneratePiecesAfterLoad(Lnet/minecraft/world/level/ChunkPos;JLnet/minecraft/world/level/levelgen/structure/pieces/PiecesContainer;)Lnet/minecraft/world/level/levelgen/structure/pieces/PiecesContainer;"
    ))
    private static PiecesContainer sanctuary$restoreMonument23(
            ChunkPos chunk,
            long legacySeed,
            PiecesContainer container,
            Operation<PiecesContainer> original,
            @Local(argsOnly = true) CompoundTag tag
    ) {
        NativeStructureMetadata23.Data metadata = sanctuary$read(tag);
        // Without metadata, or with no saved pieces to align against, the vanilla regeneration
        // runs with the legacy seed unchanged.
        if (metadata == null || container.isEmpty()) {
            return original.call(chunk, legacySeed, container);
        }

        // Regenerates with the stored island seed instead of the legacy seed. This can produce
        // pieces at a different height from the saved ones.
        PiecesContainer migrated = original.call(chunk, metadata.islandSeed(), container);
        if (!migrated.isEmpty()) {
            // Example: if the saved first piece has minY 40 and the regenerated first piece has
            // minY 30, delta is 10 and every regenerated piece moves up by 10. An empty result is
            // returned without any shift.
            int delta = container.pieces().getFirst().getBoundingBox().minY()
                    - migrated.pieces().getFirst().getBoundingBox().minY();
            for (StructurePiece piece : migrated.pieces())
                NativeStructurePlacement23.move(piece, delta);
        }
        return migrated;
    }

    @WrapMethod(method = "placeInChunk")
    private void sanctuary$localWater23(
            WorldGenLevel level,
            StructureManager structures,
            ChunkGenerator generator,
            RandomSource random,
            BoundingBox bounds,
            ChunkPos chunk,
            Operation<Void> original
    ) {
        if (sanctuary$native23 == null) {
            original.call(level, structures, generator, random, bounds, chunk);
            return;
        }
        // Each enter call returns the value it replaced. The finally block restores them in
        // reverse order, so a nested placement gets the outer state back, and an exception during
        // placement still removes every override.
        Integer previousSeaLevel = NativeStructurePlacement23.enter(sanctuary$native23.seaLevel());
        NativeStructurePlacement23.HutScope previousHut =
                NativeStructurePlacement23.enterHut((StructureStart) (Object) this);
        BoundingBox previousTemple =
                ExpeditionTemples002.enter(generator, (StructureStart) (Object) this);
        try {
            // Runs after all three scopes are in force and before the vanilla placement.
            ExpeditionTemples002.prepareFoundation(
                    level,
                    (StructureStart) (Object) this,
                    bounds
            );
            original.call(level, structures, generator, random, bounds, chunk);
        } finally {
            ExpeditionTemples002.restore(previousTemple);
            NativeStructurePlacement23.restoreHut(previousHut);
            NativeStructurePlacement23.restore(previousSeaLevel);
        }
    }

    @Unique
    private static NativeStructureMetadata23.Data sanctuary$read(CompoundTag tag) {
        // A missing "sanctuary_native" compound reads as empty, so generation defaults to 0 and
        // null is returned. Otherwise a missing island seed becomes 0, a missing sea level becomes
        // -64, and a missing foundation Y becomes null.
        CompoundTag nested = tag.getCompoundOrEmpty("sanctuary_native");
        return nested.getIntOr("generation", 0) == 23
                ? new NativeStructureMetadata23.Data(
                nested.getLongOr("island_seed", 0L),
                nested.getIntOr("sea_level", -64),
                nested.getInt("temple_foundation_min_y").orElse(null)
        )
                : null;
    }

}
