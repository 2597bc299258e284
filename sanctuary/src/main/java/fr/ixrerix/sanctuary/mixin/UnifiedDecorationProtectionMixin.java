/*
 * Vetoes world-generation writes in worlds whose generator is a SanctuaryChunkGenerator. In
 * ensureCanWrite, an active scoped placer (DryOcean307, Village306, generation-24 aerial
 * structures) decides alone through its mayWrite; otherwise temple protection and island ownership
 * apply. setBlock adds per-block rules: temple and dry-ruin protection, retained ocean cells in
 * generations 23 and 24, and a final guard against changing protected decoration. Setting false
 * drops the write; returning without a value lets vanilla decide.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.expansion.ExpansionOcean23;
import fr.ixrerix.sanctuary.expansion.ExpansionStructures23;
import fr.ixrerix.sanctuary.expansion.ExpeditionTemples002;
import fr.ixrerix.sanctuary.expansion.NativeStructurePlacement23;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialStructures24;
import fr.ixrerix.sanctuary.worldgen.city.LostCityStructures;
import fr.ixrerix.sanctuary.worldgen.drained307.DryOcean307;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageStructures19;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryStructures23;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsStructures17;
import fr.ixrerix.sanctuary.worldgen.transit.TransitStructures21;
import fr.ixrerix.sanctuary.worldgen.underground306.Village306;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Guards world-generation writes in Sanctuary worlds against island,
 * structure and decoration ownership rules.
 */
@Mixin(WorldGenRegion.class)
public abstract class UnifiedDecorationProtectionMixin {
    /**
     * Acts only for island-spatial root generations; placer checks come first so a placer's scope
     * overrides island boundaries, and the first active placer in the order DryOcean307,
     * Village306, aerial wins.
     */
    @Inject(method = "ensureCanWrite", at = @At("HEAD"), cancellable = true)
    private void sanctuary$keepIslandOwnership(BlockPos position, CallbackInfoReturnable<Boolean> callback) {
        WorldGenRegion self = (WorldGenRegion) (Object) this;
        if (!(self.getLevel().getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator)
                || !ExpansionIsland.spatialGeneration(generator.rootGeneration())) {
            return;
        }
        if (DryOcean307.isPlacing()) {
            if (!DryOcean307.mayWrite(position)) {
                callback.setReturnValue(false);
            }
            return;
        }
        if (Village306.isPlacing()) {
            if (!Village306.mayWrite(position)) {
                callback.setReturnValue(false);
            }
            return;
        }
        if (generator.rootGeneration() == 24 && AerialStructures24.isPlacing()) {
            if (!AerialStructures24.mayWrite(position)) {
                callback.setReturnValue(false);
            }
            return;
        }
        // Ownership compares the island of the region's centre chunk with the island of the
        // target's chunk; >> 4 turns block into chunk coordinates, so x = -1 gives chunk -1 and x
        // = 17 gives chunk 1.
        ChunkPos source = self.getCenter();
        ExpansionIsland sourceIsland = generator.islandForChunk(source.x(), source.z());
        ExpansionIsland targetIsland = generator.islandForChunk(position.getX() >> 4, position.getZ() >> 4);
        // Temple protection rejects the write unless ExpeditionTemples002 owns it, even when both
        // chunks share one island.
        if (ExpeditionTemples002.protects(generator, position)
                && !ExpeditionTemples002.ownsWrite(position)) {
            callback.setReturnValue(false);
            return;
        }
        // Rejects when either chunk lies outside every island, when the islands differ, or when no
        // city, ruins, heritage, transit or mineral placer is active and the position is protected
        // city decoration.
        if (sourceIsland == null || targetIsland == null
                || !sourceIsland.id().equals(targetIsland.id())
                || (!LostCityStructures.isPlacing() && !RuinsStructures17.isPlacing()
                && !HeritageStructures19.isPlacing()
                && !TransitStructures21.isPlacing()
                && !MineralSanctuaryStructures23.isPlacing()
                && generator.protectsCityDecoration(position))) {
            callback.setReturnValue(false);
        }
    }

    /**
     * Unlike ensureCanWrite, this hook applies to any SanctuaryChunkGenerator, not only
     * island-spatial generations, and it checks temple protection before the scoped placers.
     */
    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void sanctuary$keepHydrology(
            BlockPos position,
            BlockState desired,
            int flags,
            int maxUpdateDepth,
            CallbackInfoReturnable<Boolean> callback) {
        WorldGenRegion self = (WorldGenRegion) (Object) this;
        if (!(self.getLevel().getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator)) {
            return;
        }
        // Writes outside the region's write zone keep their ordinary handling.
        if (!self.isWithinWriteZone(position)) {
            return;
        }
        if (ExpeditionTemples002.protects(generator, position)
                && !ExpeditionTemples002.ownsWrite(position)) {
            callback.setReturnValue(false);
            return;
        }
        if (DryOcean307.isPlacing()) {
            if (!DryOcean307.mayWrite(position)) {
                callback.setReturnValue(false);
            }
            return;
        }
        if (Village306.isPlacing()) {
            if (!Village306.mayWrite(position)) {
                callback.setReturnValue(false);
            }
            return;
        }
        if (generator.rootGeneration() == 24 && AerialStructures24.isPlacing()) {
            if (!AerialStructures24.mayWrite(position)) {
                callback.setReturnValue(false);
            }
            return;
        }
        // Dry ruin protection applies to every write that no scoped placer handled, whatever the
        // generation.
        if (generator.protectsDryRuin307(position)) {
            callback.setReturnValue(false);
            return;
        }
        if (generator.rootGeneration() == 23 || generator.rootGeneration() == 24) {
            // Mineral sanctuary placement bypasses the ocean, hut and
            // decoration rules below.
            if (MineralSanctuaryStructures23.isPlacing()) {
                return;
            }
            // islandAt takes block coordinates directly, unlike islandForChunk in ensureCanWrite.
            ExpansionIsland island = generator.islandAt(position.getX(), position.getZ());
            // Ocean retention is skipped while ExpansionStructures23 is placing or when the
            // island's ocean is not active.
            if (ExpansionOcean23.active(island) && !ExpansionStructures23.isPlacing()) {
                ExpansionOcean23.Column column = ExpansionOcean23.column(
                    island,
                    position.getX(),
                    position.getZ()
                );
                // Retained ocean cells reject non-solid or fluid writes unless
                // ExpansionStructures23 is placing.
                if (ExpansionOcean23.retains(column, position.getY())
                        && (!desired.isSolid() || !desired.getFluidState().isEmpty())) {
                    callback.setReturnValue(false);
                    return;
                }
            }
        }
        // Sugar cane writes are always allowed past the decoration rules.
        if (desired.is(Blocks.SUGAR_CANE)) {
            return;
        }
        // Outside protected city decoration, NativeStructurePlacement23 may approve a hut write
        // from the desired and current states, which ends the checks and leaves the write to
        // vanilla.
        if (!generator.protectsCityDecoration(position)
                && NativeStructurePlacement23.allowsHutWrite(
                        position,
                        desired,
                        self.getBlockState(position))) {
            return;
        }
        // In these root generations LostCityStructures may write into protected city decoration
        // while it is placing; other generations fall through to the decoration guard.
        if (generator.rootGeneration() == 16
                || generator.rootGeneration() == 17
                || generator.rootGeneration() == 19
                || generator.rootGeneration() == 20
                || generator.rootGeneration() == 21
                || generator.rootGeneration() == 22
                || generator.rootGeneration() == 23
                || generator.rootGeneration() == 24) {
            if (LostCityStructures.isPlacing()
                    && generator.protectsCityDecoration(position)) {
                return;
            }
        }
        // The final guard rejects only writes that would change a protected decoration block;
        // writing the identical state passes, and each rejection is reported through
        // rejectedDecorationWrite.
        if (generator.protectsDecoration(position)
                && !self.getBlockState(position).equals(desired)) {
            generator.rejectedDecorationWrite();
            callback.setReturnValue(false);
        }
    }
}
