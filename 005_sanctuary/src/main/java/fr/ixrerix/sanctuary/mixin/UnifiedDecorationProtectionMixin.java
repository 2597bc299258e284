/*
 * Vetoes block writes during world generation when the level's generator is a
 * SanctuaryChunkGenerator, by forcing a false return at the head of the vanilla write check and of
 * setBlock. The write check keeps writes inside the island that owns the region's center chunk,
 * and keeps writes out of city decoration unless a structure placer is active. setBlock applies
 * its guards in a set order: the aerial write mask, the mineral placement bypass, ocean water
 * retention, the sugar cane and hut exceptions, the city placement exemption and the general
 * decoration guard. The static isPlacing flags of the structure classes are the state that both
 * guards read.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.expansion.ExpansionIsland;
import fr.ixrerix.sanctuary.expansion.ExpansionOcean23;
import fr.ixrerix.sanctuary.expansion.ExpansionStructures23;
import fr.ixrerix.sanctuary.expansion.NativeStructurePlacement23;
import fr.ixrerix.sanctuary.worldgen.SanctuaryChunkGenerator;
import fr.ixrerix.sanctuary.worldgen.aerial.AerialStructures24;
import fr.ixrerix.sanctuary.worldgen.city.LostCityStructures;
import fr.ixrerix.sanctuary.worldgen.heritage.HeritageStructures19;
import fr.ixrerix.sanctuary.worldgen.mineral.MineralSanctuaryStructures23;
import fr.ixrerix.sanctuary.worldgen.ruins.RuinsStructures17;
import fr.ixrerix.sanctuary.worldgen.transit.TransitStructures21;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WorldGenRegion.class)
public abstract class UnifiedDecorationProtectionMixin {

    /**
     * Rejects writes that cross from the region's island into another island, and
     * writes into protected city decoration outside of structure placement.
     */
    @Inject(method = "ensureCanWrite", at = @At("HEAD"), cancellable = true)
    private void sanctuary$keepIslandOwnership(BlockPos pos, CallbackInfoReturnable<Boolean> ci) {
        // The cast through Object is needed because the mixin class is not a WorldGenRegion
        // subtype at compile time, while at runtime this is the target region.
        WorldGenRegion self = (WorldGenRegion) (Object) this;
        // Other generators, and generations without spatial generation, fall through untouched to
        // the vanilla check.
        if (self.getLevel().getChunkSource().getGenerator()
                instanceof SanctuaryChunkGenerator generator
                && ExpansionIsland.spatialGeneration(generator.rootGeneration())) {
            // Returning without setting a value lets the vanilla check still run for positions
            // that the aerial mask allows.
            if (generator.rootGeneration() == 24 && AerialStructures24.isPlacing()) {
                // Aerial placement is gated by its own write mask instead of island ownership.
                if (!AerialStructures24.mayWrite(pos)) {
                    ci.setReturnValue(false);
                }
                return;
            }
            // Ownership is decided by the region's center chunk, not by the chunk being written.
            ChunkPos center = self.getCenter();
            var owner = generator.islandForChunk(center.x(), center.z());
            // The shift turns block coordinates into chunk coordinates and floors negative values,
            // so x = -1 maps to chunk -1 and x = 35 maps to chunk 2.
            var destination = generator.islandForChunk(pos.getX() >> 4, pos.getZ() >> 4);
            // A position outside any island counts as foreign, so a null owner or destination
            // always rejects the write.
            if (owner == null || destination == null || !owner.id().equals(destination.id())
                    || (!LostCityStructures.isPlacing() && !RuinsStructures17.isPlacing()
                    && !HeritageStructures19.isPlacing() && !TransitStructures21.isPlacing()
                    && !MineralSanctuaryStructures23.isPlacing()
                    && generator.protectsCityDecoration(pos))) {
                ci.setReturnValue(false);
            }
            // Allowed writes still pass through the vanilla check, because no return value is set
            // here.
            return;
        }
    }

    /**
     * Keeps retained ocean water and protected decoration from being overwritten
     * by ordinary feature writes.
     */
    @Inject(method = "setBlock", at = @At("HEAD"), cancellable = true)
    private void sanctuary$keepHydrology(
            BlockPos pos,
            BlockState state,
            int flags,
            int recursionDepth,
            CallbackInfoReturnable<Boolean> ci
    ) {
        WorldGenRegion self = (WorldGenRegion) (Object) this;
        if (!(self.getLevel().getChunkSource().getGenerator() instanceof SanctuaryChunkGenerator generator)) {
            return;
        }
        // Positions outside the write zone are left entirely to vanilla setBlock.
        if (!self.isWithinWriteZone(pos)) {
            return;
        }

        if (generator.rootGeneration() == 24 && AerialStructures24.isPlacing()) {
            // Aerial placement is gated by its own write mask.
            if (!AerialStructures24.mayWrite(pos)) {
                ci.setReturnValue(false);
            }
            return;
        }

        // The ocean retention guard applies only to root generations 23 and 24.
        if (generator.rootGeneration() == 23 || generator.rootGeneration() == 24) {
            // Mineral structure placement skips every remaining guard.
            if (MineralSanctuaryStructures23.isPlacing()) {
                return;
            }
            // The island is looked up from block coordinates here, whereas the write check above
            // looks it up by chunk.
            var sourceRoot = generator.islandAt(pos.getX(), pos.getZ());
            if (ExpansionOcean23.active(sourceRoot) && !ExpansionStructures23.isPlacing()) {
                var sourceOcean = ExpansionOcean23.column(sourceRoot, pos.getX(), pos.getZ());
                // Retained ocean water may only be replaced by solid, dry blocks.
                if (ExpansionOcean23.retains(sourceOcean, pos.getY())
                        && (!state.isSolid() || !state.getFluidState().isEmpty())) {
                    // Air, water or a solid waterlogged block written into retained water is
                    // rejected, and the return skips every later exception.
                    ci.setReturnValue(false);
                    return;
                }
            }
        }

        // Sugar cane is always allowed through.
        if (state.is(Blocks.SUGAR_CANE)) return;
        // Hut writes are allowed outside protected city decoration.
        if (!generator.protectsCityDecoration(pos)
                && NativeStructurePlacement23.allowsHutWrite(pos, state, self.getBlockState(pos))) return;

        // Generation 18 is not in this list, so on that root city placement gets no exemption from
        // the guards.
        boolean cityRoot = (generator.rootGeneration() == 16
                || generator.rootGeneration() == 17 || generator.rootGeneration() == 19
                || generator.rootGeneration() == 20
                || generator.rootGeneration() == 21
                || generator.rootGeneration() == 22
                || generator.rootGeneration() == 23
                || generator.rootGeneration() == 24)
                && LostCityStructures.isPlacing();
        // City placement may write into its own protected decoration.
        if (cityRoot && generator.protectsCityDecoration(pos)) {
            return;
        }
        // Rewriting the same state is let through, and each refused write is also reported to the
        // generator's rejection counter.
        if (generator.protectsDecoration(pos) && !self.getBlockState(pos).equals(state)) {
            generator.rejectedDecorationWrite();
            ci.setReturnValue(false);
        }
    }
}
