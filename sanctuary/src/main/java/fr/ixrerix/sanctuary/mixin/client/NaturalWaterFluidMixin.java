/*
 * Recolours the water mesh while the game's fluid renderer builds it, using data stored on the
 * render region by the region hook. The tesselate wrapper first stores the cell's region,
 * position, local column and strength in fields. The colour wrapper then records the baked biome
 * tint. The vertex wrapper reads both to pick a corner profile and rewrite each vertex colour. The
 * vertex call gets no level context of its own, so it depends on tesselate having filled those
 * fields first.
 */
package fr.ixrerix.sanctuary.mixin.client;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.ixrerix.sanctuary.client.shader.NaturalWater;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Per-corner water profile colour, applied to the water mesh of Minecraft's own fluid renderer. */
@Mixin(FluidRenderer.class)
abstract class NaturalWaterFluidMixin {

    /** Latches the tesselated cell's inputs for {@code vertex}, which has no level context. */
    @Unique private NaturalWater.Region sanctuary$snapshot;
    /**
     * Region and position are kept only so the corner profiles can be computed later, inside the
     * vertex hook.
     */
    @Unique private BlockAndTintGetter sanctuary$region;
    @Unique private BlockPos sanctuary$pos;
    /**
     * Column within the 16-block section, from 0 to 15, compared against the vertex x and z to
     * find the nearest corner.
     */
    @Unique private int sanctuary$x;
    @Unique private int sanctuary$z;
    @Unique private float sanctuary$strength;
    /** The biome tint baked into the mesh before we recolour it. */
    @Unique private int sanctuary$base;
    /**
     * Profiles ordered (0,0), (1,0), (0,1), (1,1), so index = dx + 2·dz; built lazily and cleared
     * around every tesselate call.
     */
    @Unique private NaturalWater.Profile[] sanctuary$corners;

    /**
     * Synchronized because every field here is shared by the whole renderer instance, and two
     * threads building cells at once would overwrite each other's latched inputs.
     */
    @WrapMethod(method = "tesselate")
    private synchronized void sanctuary$water(BlockAndTintGetter region, BlockPos pos, FluidRenderer.Output output,
        BlockState block, FluidState fluid, Operation<Void> original) {
        // The incoming snapshot is saved and put back in finally, so a nested tesselate call on
        // the same thread (the lock is re-entrant) leaves the outer cell's snapshot as it was.
        NaturalWater.Region saved = sanctuary$snapshot;
        try {
            sanctuary$corners = null;
            sanctuary$snapshot = null;
            // A base of -1 means no tint was seen yet; the colour wrapper overwrites it when the
            // game asks for the tint.
            sanctuary$base = -1;
            // Only water in a region that carries a snapshot is recoloured; for lava, or for a
            // region built while the effect was off, the snapshot stays null and vertices pass
            // through unchanged.
            if (fluid.is(FluidTags.WATER) && region instanceof NaturalWater.RegionAccess access) {
                NaturalWater.Region snapshot = access.sanctuary$waterRegion();
                if (snapshot != null) {
                    sanctuary$snapshot = snapshot;
                    sanctuary$region = region;
                    sanctuary$pos = pos;
                    // Masking with 15 also handles negative coordinates: x = -3 gives 13, the
                    // block's column within its section.
                    sanctuary$x = pos.getX() & 15;
                    sanctuary$z = pos.getZ() & 15;
                    sanctuary$strength = snapshot.intensity;
                }
            }
            original.call(region, pos, output, block, fluid);
        } finally {
            sanctuary$snapshot = saved;
            // Corners are cleared after the call too, so the next cell can't reuse this cell's
            // profiles.
            sanctuary$corners = null;
        }
    }

    /** Remembers the biome tint as it is baked into the vertices. */
    @WrapOperation(method = "tesselate", at = @At(value = "INVOKE",
        target = "Lnet/minecraft/client/color/block/BlockTintSource;"
            + "colorInWorld(Lnet/minecraft/world/level/block/state/BlockState;"
            + "Lnet/minecraft/client/renderer/block/BlockAndTintGetter;"
            + "Lnet/minecraft/core/BlockPos;)I"))
    private int sanctuary$base(BlockTintSource source, BlockState block, BlockAndTintGetter region,
        BlockPos pos, Operation<Integer> original) {
        // The tint is stored and also returned, so the game's own mesh still gets the colour it
        // asked for.
        return sanctuary$base = original.call(source, block, region, pos);
    }

    /** Recolours a vertex by the profile of the cell corner it lies nearest to. */
    @WrapOperation(method = "vertex", at = @At(value = "INVOKE",
        target = "Lcom/mojang/blaze3d/vertex/VertexConsumer;addVertex(FFFIFFIIFFF)V"))
    private void sanctuary$vertex(VertexConsumer consumer, float fx, float fy, float fz, int color, float u, float v,
        int overlay, int light, float nx, float ny, float nz, Operation<Void> original) {
        // A null snapshot means this cell isn't being recoloured, and the vertex goes out as the
        // game built it.
        if (sanctuary$snapshot != null) {
            // Built on the first vertex of a cell, so cells that emit no vertices never compute
            // corner profiles.
            if (sanctuary$corners == null) {
                NaturalWater.Region snapshot = sanctuary$snapshot;
                BlockAndTintGetter region = sanctuary$region;
                BlockPos pos = sanctuary$pos;
                sanctuary$corners = new NaturalWater.Profile[] {
                    snapshot.corner(region, pos, 0, 0), snapshot.corner(region, pos, 1, 0),
                    snapshot.corner(region, pos, 0, 1), snapshot.corner(region, pos, 1, 1) };
            }
            // Example: column x = 5 and a vertex at fx = 5.9 gives 0.9 > 0.5, adding 1; fz 0.2
            // past its column adds 0; corner 1 is the (1,0) profile.
            int corner = (fx - sanctuary$x > 0.5f ? 1 : 0) + (fz - sanctuary$z > 0.5f ? 2 : 0);
            // Both the vertex colour and the recorded base tint go in, along with the profile and
            // the snapshot's strength.
            int recolored = NaturalWater.color(color, sanctuary$base, sanctuary$corners[corner],
                sanctuary$strength);
            original.call(consumer, fx, fy, fz, recolored, u, v, overlay, light, nx, ny, nz);
            return;
        }
        original.call(consumer, fx, fy, fz, color, u, v, overlay, light, nx, ny, nz);
    }
}
