/*
 * Structure that carries only the common settings through its codec and reports DryOcean307.TYPE;
 * vanilla placement never yields a start for it, so every start comes from the planner.
 */
package fr.ixrerix.sanctuary.worldgen.drained307;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/** Inert placement carrier for {@link DryOceanPiece307}; its starts come from {@link DryOcean307#plan}. */
public final class DryOceanStructure307 extends Structure {
    public static final MapCodec<DryOceanStructure307> CODEC = simpleCodec(DryOceanStructure307::new);

    public DryOceanStructure307(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        // Returning empty means world generation never places this structure by itself.
        return Optional.empty();
    }

    @Override
    public StructureType<?> type() {
        return DryOcean307.TYPE;
    }
}
