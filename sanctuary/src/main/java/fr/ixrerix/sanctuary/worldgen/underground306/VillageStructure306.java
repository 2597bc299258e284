/*
 * Structure type whose findGenerationPoint always returns empty, so ordinary structure placement
 * never generates it. Its only starts are ones built directly, like the planner's StructureStart.
 */
package fr.ixrerix.sanctuary.worldgen.underground306;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * Placeholder type only: it never finds a generation point of its own.
 */
public final class VillageStructure306 extends Structure {
   /**
    * simpleCodec reads only the shared structure settings, so it carries no extra fields.
    */
   public static final MapCodec<VillageStructure306> CODEC = simpleCodec(VillageStructure306::new);

   public VillageStructure306(StructureSettings settings) {
      super(settings);
   }

   protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
      return Optional.empty();
   }

   public StructureType<?> type() {
      return Village306.TYPE;
   }
}
