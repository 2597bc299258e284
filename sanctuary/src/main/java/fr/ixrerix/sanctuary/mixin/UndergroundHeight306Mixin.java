/*
 * Overrides world-generation height queries with Village306's projected floor at columns where a
 * projection exists, so anything placed by these heightmaps lands on that floor instead of the
 * natural surface.
 */
package fr.ixrerix.sanctuary.mixin;

import fr.ixrerix.sanctuary.worldgen.underground306.Village306;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports the projected underground village floor as the surface and ocean
 * floor height wherever a projection applies.
 */
@Mixin(WorldGenRegion.class)
public abstract class UndergroundHeight306Mixin {

    @Inject(method = "getHeight", at = @At("HEAD"), cancellable = true)
    private void sanctuary$undergroundRoad306(
            Heightmap.Types type,
            int x,
            int z,
            CallbackInfoReturnable<Integer> callback) {
        Integer floor = Village306.projectedHeight(x, z);
        // A null projection leaves vanilla untouched; the override covers the surface and ocean
        // floor maps in both their WG and final forms, while other types such as MOTION_BLOCKING
        // fall through.
        if (floor != null && (type == Heightmap.Types.WORLD_SURFACE_WG
                || type == Heightmap.Types.OCEAN_FLOOR_WG
                || type == Heightmap.Types.WORLD_SURFACE
                || type == Heightmap.Types.OCEAN_FLOOR)) {
            callback.setReturnValue(floor);
        }
    }
}
