/*
 * When a section's render region is built, this hook decides once whether to take a water snapshot
 * and exposes it to the fluid hook through the RegionAccess interface. The fluid hook reads a null
 * result as "leave water uncoloured".
 */
package fr.ixrerix.sanctuary.mixin.client;

import fr.ixrerix.sanctuary.client.shader.NaturalWater;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.RenderSectionRegion;
import net.minecraft.client.renderer.chunk.SectionCopy;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Snapshots the section's water once at build time, for the lookups done while the mesh is emitted. */
@Mixin(RenderSectionRegion.class)
abstract class NaturalWaterRegionMixin implements NaturalWater.RegionAccess {

    /**
     * The level and the minimum section coordinates are what the snapshot is built from.
     */
    @Shadow @Final private ClientLevel level;
    @Shadow @Final private SectionCopy[] sections;
    @Shadow @Final private int minSectionX;
    @Shadow @Final private int minSectionY;
    @Shadow @Final private int minSectionZ;

    /**
     * Stays null when the effect was off at build time or no water was seen; a later change of
     * strength doesn't affect regions that are already built.
     */
    @Unique private NaturalWater.Region sanctuary$water;

    /**
     * RETURN ensures the shadowed section copies and coordinates are already set.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void sanctuary$snapshot(CallbackInfo ci) {
        // Nothing to snapshot while the effect is off.
        if (NaturalWater.strength() == 0.0f) {
            return;
        }
        // Only the centre section decides whether water is worth snapshotting.
        PalettedContainer<BlockState> context =
            ((NaturalWaterSectionCopyAccess) sections[13]).sanctuary$states();
        // A null state container means the section has nothing to test. A yes from maybeHas means
        // water may be present, so a snapshot can be taken for a section that turns out to have
        // none.
        if (context != null && context.maybeHas(s -> s.getFluidState().is(FluidTags.WATER))) {
            sanctuary$water = new NaturalWater.Region(level, minSectionX, minSectionY, minSectionZ);
        }
    }

    @Override
    public NaturalWater.Region sanctuary$waterRegion() {
        return sanctuary$water;
    }
}
