/*
 * Adds client-side fire effects to a furnace that spans a three-block-wide, three-block-high
 * facade. animate looks up the fire tile for a block and returns false when there is none. When
 * the block is lit and its tile is the emitter, it occasionally plays a crackle and spawns smoke
 * and flame along two pixel rows. point converts facade pixel coordinates into world positions for
 * those effects.
 */
package fr.ixrerix.sanctuary.client;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class FourneauFire {
    // Maps a pixel on the three-block-wide facade to a world position just in front of it.
    public static Vec3 point(
            final BlockPos origin, final Direction facing,
            final double pixelX, final double pixelY
    ) {
        // Pixels are 1/16 block; v is flipped so pixel y 0 is the top, e.g. pixelY 24 gives v =
        // 1.5.
        double u = pixelX / 16.0;
        double v = 3.0 - pixelY / 16.0;
        // Pushes the point 0.02 blocks out from the face so effects sit in front of the surface.
        double edge = 0.02;
        // Each facing places the facade on one side of the 3x3 footprint anchored at origin. NORTH
        // and EAST run u as 3 - u so pixel x increases along the face in the opposite world
        // direction.
        Vec3 local = switch (facing) {
            case NORTH -> new Vec3(3.0 - u, v, -edge);
            case SOUTH -> new Vec3(u, v, 3.0 + edge);
            case EAST -> new Vec3(3.0 + edge, v, 3.0 - u);
            case WEST -> new Vec3(-edge, v, u);
            // Only horizontal facings have a facade; up or down throws.
            default -> throw new IllegalArgumentException(
                    "Horizontal furnace facade required"
            );
        };
        return local.add(origin.getX(), origin.getY(), origin.getZ());
    }

    public static boolean animate(
            final BlockState state, final Level level,
            final BlockPos pos, final RandomSource random
    ) {
        var tile = FourneauModels.fireTile(pos);
        if (tile == null) return false;
        if (state.getValue(AbstractFurnaceBlock.LIT) && tile.emitter()) {
            var origin = tile.origin(pos);
            // Roughly one call in ten plays the crackle, at pixel (24, 24), the centre of the
            // facade (u = v = 1.5).
            if (random.nextDouble() < 0.1) {
                var sound = point(origin, tile.facing(), 24.0, 24.0);
                level.playLocalSound(
                        sound.x,
                        sound.y,
                        sound.z,
                        SoundEvents.FURNACE_FIRE_CRACKLE,
                        SoundSource.BLOCKS,
                        1.0F,
                        1.0F,
                        false
                );
            }
            // Two flame rows at pixel y 16 and 37, spread over pixel x 12 to 36, with up to half a
            // pixel of vertical jitter.
            for (int row : new int[] {16, 37}) {
                var particle = point(
                        origin,
                        tile.facing(),
                        12.0 + random.nextDouble() * 24.0,
                        row + 0.25 + random.nextDouble() * 0.5
                );
                // Smoke and flame share one point and have zero velocity.
                level.addParticle(
                        ParticleTypes.SMOKE,
                        particle.x,
                        particle.y,
                        particle.z,
                        0.0,
                        0.0,
                        0.0
                );
                level.addParticle(
                        ParticleTypes.FLAME,
                        particle.x,
                        particle.y,
                        particle.z,
                        0.0,
                        0.0,
                        0.0
                );
            }
        }
        // True for every fire tile, lit or not; false only when the block has no fire tile.
        return true;
    }

    private FourneauFire() {}
}
