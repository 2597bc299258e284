/*
 * Builds a cube of coloured block light around the camera and publishes it as GPU textures: one
 * holding RGB plus sky light, and, when PBR is on with positive intensity, a second holding light
 * direction. Each cube is flattened into a 2D image by laying its y-slices out as tiles,
 * columns(side) per row. update() runs a Build for about 2 ms per call through three phases:
 * scanning blocks, flood-filling light and packing texels. A finished build replaces the current
 * textures, and the old ones are kept as previous for a 300 ms crossfade. Dirty calls bump a
 * revision counter, which forces the next rebuild.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.ints.IntArrayFIFOQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LightEngine;
import net.minecraft.world.phys.Vec3;

/**
 * Owns every DynamicTexture and pending Build it creates; close() frees them all and resets state
 * so the next update() starts over.
 */
final class ColoredLightVolume implements AutoCloseable {
    // Edge length of the cubic volume, with a 20-block margin on each side of the requested distance.
    static int sideFor(int distance) {
        return (distance + 20) * 2;
    }
    /**
     * Tiles per image row; side 104 gives ceil(10.2) = 11, so slice y sits at tile column y % 11
     * and tile row y / 11.
     */
    static int columns(int side) {return (int) Math.ceil(Math.sqrt(side));}
    private static final Direction[] DIRECTIONS = Direction.values();
    /**
     * Colour cache shared with every Build; cleared when the warm torch setting flips and on
     * close().
     */
    private final ColoredLightMaterials materials = new ColoredLightMaterials();
    private ClientLevel level;
    /**
     * Kept only to compare identity with the current block model set, so a model reload triggers
     * close().
     */
    private Object models;
    private Build build;
    private DynamicTexture texture;
    private DynamicTexture previous;
    private DynamicTexture direction;
    private DynamicTexture previousDirection;
    private boolean directional;
    private BlockPos previousOrigin;
    private int side;
    private int previousSide;
    private long transitionStarted;
    private BlockPos origin;
    /**
     * Raised by dirty calls and setting changes; the shown volume is stale whenever published
     * differs from it.
     */
    private long revision;
    DynamicTexture direction() {return direction;}
    DynamicTexture previousDirection() {return previousDirection;}
    static final double TRANSITION_NANOS = 300_000_000.0;
    // Crossfade progress from 0 to 1, measured in wall-clock nanoseconds since the last publish.
    float blend() {return Math.clamp((System.nanoTime() - transitionStarted) / (float) TRANSITION_NANOS, 0, 1);}
    // Previous volume retained during a crossfade; null when settled.
    DynamicTexture previous() {return previous;}
    BlockPos previousOrigin() {return previousOrigin;}
    int previousSide() {return previousSide;}
    int side() {return side;}

    /**
     * Differs from revision, which starts at 0 and only grows, so the first update after creation
     * or close() builds.
     */
    private long published = -1;
    /**
     * Start time of the last build, used to space starts at least 100 ms apart.
     */
    private long lastStart;
    private int completed;
    private boolean warm;

    /**
     * Order matters: a build for an outdated size or mode, or one the camera has left, is dropped
     * before it can be advanced and published. A finished crossfade is retired before the start
     * check, since no build may begin while previous is held.
     */
    void update() {
        Minecraft mc = Minecraft.getInstance();
        BlockStateModelSet modelSet = mc.getModelManager().getBlockStateModelSet();
        // A new level or reloaded models invalidate every texture and cached colour, so everything
        // is released.
        if (level != mc.level || models != modelSet) {
            close();
            level = mc.level;
            models = modelSet;
        }
        // Material colours depend on this setting, so the cache is dropped, the shown volume
        // marked stale and any build using old colours discarded.
        if (warm != VanillaLight.warmTorches()) {
            warm = VanillaLight.warmTorches();
            materials.clear();
            revision++;
            if (build != null) {build.close(); build = null;}
        }
        Vec3 p = mc.gameRenderer.gameRenderState().levelRenderState.cameraRenderState.pos;
        boolean wantedDirection = VanillaLight.pbr() && VanillaLight.pbrIntensity() > 0;
        int wantedSide = sideFor(VanillaLight.coloredLightDistance());
        BlockPos wanted = new BlockPos(anchor(p.x, wantedSide), anchor(p.y, wantedSide), anchor(p.z, wantedSide));
        long now = System.nanoTime();

        // At blend 1 the outgoing textures are freed, which also lets the next build start.
        if (previous != null && blend() >= 1) {
            previous.close();
            previous = null;
            previousOrigin = null;
            if (previousDirection != null) {
                previousDirection.close();
                previousDirection = null;
            }
        }
        // Abandon a build whose settings no longer match or whose volume the camera has left.
        if (build != null && (build.directional != wantedDirection
                || build.side != wantedSide || !inside(build.origin, BlockPos.containing(p), build.side))) {
            build.close();
            build = null;
        }
        // Stale when nothing is shown, the mode or size changed, the camera crossed into a new
        // 4-block anchor, or revision moved past the published one.
        boolean needed = texture == null || directional != wantedDirection
                || side != wantedSide
                || !wanted.equals(origin) || published != revision;
        // Starts are gated on no build, no crossfade and 100 ms since the last start, so a burst
        // of dirty calls yields few rebuilds.
        if (build == null && previous == null && needed && now - lastStart >= 100_000_000) {
            // The build records the revision at start; dirty calls made while it runs raise
            // revision past it, so another build follows.
            build = new Build(level, wanted, wantedSide, revision, materials, wantedDirection);
            lastStart = now;
        }
        if (build != null && build.advance(now + 2_000_000)) {
            previous = texture;
            previousOrigin = origin;
            previousSide = side;
            // The outgoing direction texture is kept alongside the outgoing volume for the crossfade.
            previousDirection = direction;
            // A build without a direction pass leaves direction null, so directionSample returns
            // 0.
            direction = build.directionImage == null ? null
                    : new DynamicTexture(() -> "Sanctuary light direction", build.takeDirectionImage());
            directional = build.directional;
            texture = new DynamicTexture(() -> "Sanctuary coloured light volume", build.takeImage());
            side = build.side;
            // Restarting the clock drops blend() to 0, fading samples from previous to the new
            // texture.
            transitionStarted = System.nanoTime();
            origin = build.origin;
            published = build.revision;
            build.close();
            build = null;
            completed++;
        }
    }

    /**
     * Snaps to a multiple of 4 and centres the cube there; p = 10.7 with side 104 gives 8 - 52 =
     * -44, covering -44 to 59.
     */
    private static int anchor(double p, int side) {return Math.floorDiv((int) Math.floor(p), 4) * 4 - side / 2;}
    /**
     * Half-open: base is inside, base + side is not.
     */
    private static boolean inside(BlockPos base, BlockPos p, int side) {return p.getX() >= base.getX() && p.getX() < base.getX() + side && p.getY() >= base.getY()
            && p.getY() < base.getY() + side && p.getZ() >= base.getZ() && p.getZ() < base.getZ() + side;}
    /**
     * && binds before ||, so the shown cube and the building cube are each tested on their own.
     */
    void dirty(BlockPos p) {if (origin != null && inside(origin, p, side) || build != null && inside(build.origin, p, build.side)) revision++;}
    void dirtyChunk(int x, int z) {if (overlaps(origin, x, z, side) || build != null && overlaps(build.origin, x, z, build.side)) revision++;}
    // Only a section overlapping the current or pending volume marks it stale.
    void dirtySection(int x, int y, int z) {
        if (overlapsSection(origin, x, y, z, side) || build != null && overlapsSection(build.origin, x, y, z, build.side)) revision++;
    }
    private static boolean overlapsSection(BlockPos o, int x, int y, int z, int side) {
        return overlaps(o, x, z, side) && y >= o.getY() >> 4 && y <= o.getY() + side - 1 >> 4;
    }

    /**
     * Addition binds before >>, and the arithmetic shift floors negatives; origin x -44 with side
     * 104 spans chunks -3 to 3. A null origin overlaps nothing.
     */
    private static boolean overlaps(BlockPos o, int x, int z, int side) {
        return o != null && x >= o.getX() >> 4 && x <= o.getX() + side - 1 >> 4 && z >= o.getZ() >> 4 && z <= o.getZ() + side - 1 >> 4;
    }

    DynamicTexture texture() {return texture;}
    BlockPos origin() {return origin;}
    /**
     * True only when a volume is shown, no build is pending, nothing changed since it was built
     * and the crossfade is over.
     */
    boolean settled() {return texture != null && build == null && revision == published && blend() >= 1;}
    int completed() {return completed;}

    int directionSample(BlockPos p) {
        if (direction == null || !inside(origin, p, side)) return 0;
        int x = p.getX() - origin.getX();
        int y = p.getY() - origin.getY();
        int z = p.getZ() - origin.getZ();
        int cols = columns(side);
        return direction.getPixels().getPixel(x + (y % cols) * side, z + (y / cols) * side);
    }

    int cachedStates() {return materials.cachedStates();}
    /**
     * Returns the texel written by Build.advance: sky light in the top byte, then red, green,
     * blue; 0 before any volume exists or outside it.
     */
    int sample(BlockPos p) {
        if (texture == null || !inside(origin, p, side)) return 0;
        int x = p.getX() - origin.getX();
        int y = p.getY() - origin.getY();
        int z = p.getZ() - origin.getZ();
        int cols = columns(side);
        return texture.getPixels().getPixel(x + (y % cols) * side, z + (y / cols) * side);
    }

    @Override
    public void close() {
        if (build != null) {build.close(); build = null;}
        if (texture != null) {texture.close(); texture = null;}
        if (previous != null) {
            previous.close();
            previous = null;
        }
        if (direction != null) {direction.close(); direction = null;}
        if (previousDirection != null) {
            previousDirection.close();
            previousDirection = null;
        }
        materials.clear();
        level = null;
        models = null;
        origin = null;
        previousOrigin = null;
        previousSide = 0;
        side = 0;
        published = -1;
        revision = 0;
        lastStart = 0;
    }

    /**
     * Resumable light computation for one cube. Voxel i is x + z * side + y * side * side,
     * relative to origin, in every array; scan and packed are resume cursors, and the queue
     * carries the flood fill between calls.
     */
    private static final class Build implements AutoCloseable {
        final int side, count, cols, chunkSide; final ClientLevel level; final BlockPos origin; final long revision; final ColoredLightMaterials materials;
        final BlockState[] states; final byte[] red, green, blue, sky; final boolean[] queued; final IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        final LevelChunk[] chunks; final int cx, cz; final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(); NativeImage image;
        // Second image produced by the same compile: encoded {strength, x, y, z}
        // per texel. Null when the directional pass is disabled.
        NativeImage directionImage;
        final boolean directional; int scan, packed;

        Build(ClientLevel level, BlockPos origin, int side, long revision, ColoredLightMaterials materials, boolean directional) {
            this.directional = directional;
            this.side = side;
            // chunkSide adds one chunk because origin is not chunk aligned; side 104 gives 7 + 1 =
            // 8. The image is cols tiles wide and tall enough for every slice: 1144 by 1040 for
            // side 104.
            count = side * side * side; cols = columns(side); chunkSide = (side + 15) / 16 + 1; states = new BlockState[count];
            red = new byte[count]; green = new byte[count]; blue = new byte[count]; sky = new byte[count];
            queued = new boolean[count]; chunks = new LevelChunk[chunkSide * chunkSide]; image = new NativeImage(cols * side, (side + cols - 1) / cols * side, false);
            if (directional) directionImage = new NativeImage(image.getWidth(), image.getHeight(), false);
            this.level = level; this.origin = origin; this.revision = revision; this.materials = materials;
            cx = origin.getX() >> 4; cz = origin.getZ() >> 4;
            for (int z = 0; z < chunkSide; z++)
                for (int x = 0; x < chunkSide; x++) chunks[x + z * chunkSide] = level.getChunkSource().getChunk(cx + x, cz + z, ChunkStatus.FULL, false);
        }

        /**
         * Returns true only when all three phases are done. The clock is read every 128 scanned or
         * spread voxels and every 512 packed ones, so a call can run a little past deadline.
         */
        boolean advance(long deadline) {
            while (scan < count) {
                scan(scan++);
                if ((scan & 127) == 0 && System.nanoTime() >= deadline) return false;
            }
            int work = 0;
            while (!queue.isEmpty()) {
                // queued is cleared before spreading, so a voxel raised again later is enqueued
                // again.
                int i = queue.dequeueInt(); queued[i] = false; spread(i); work++;
                if ((work & 127) == 0 && System.nanoTime() >= deadline) return false;
            }
            while (packed < count) {
                int i = packed++, x = i % side, z = i / side % side, y = i / (side * side);
                image.setPixel(x + (y % cols) * side, z + (y / cols) * side,
                    ((sky[i] & 255) << 24) | ((red[i] & 255) << 16) | ((green[i] & 255) << 8) | (blue[i] & 255));
                if (directional) {
                    directionImage.setPixel(x + (y % cols) * side, z + (y / cols) * side, directionAt(i, x, y, z));
                }
                if ((packed & 511) == 0 && System.nanoTime() >= deadline) return false;
            }
            return true;
        }

        void scan(int i) {
            int x = origin.getX() + i % side, z = origin.getZ() + i / side % side, y = origin.getY() + i / (side * side);
            pos.set(x, y, z);
            LevelChunk chunk = chunks[(x >> 4) - cx + ((z >> 4) - cz) * chunkSide];
            // Blocks in missing chunks or outside build height read as bedrock; their sky light
            // stays 0.
            BlockState state = chunk == null || level.isOutsideBuildHeight(y) ? Blocks.BEDROCK.defaultBlockState() : chunk.getBlockState(pos);
            states[i] = state;
            // Sky level 0 to 15 times 17 spans 0 to 255.
            if (chunk != null && !level.isOutsideBuildHeight(y)) sky[i] = (byte) (level.getBrightness(LightLayer.SKY, pos) * 17);
            int emission = state.getLightEmission();
            if (emission <= 0) return;
            int c = materials.color(state);
            red[i] = (byte) encode(emission, (c >> 16) & 255);
            green[i] = (byte) encode(emission, (c >> 8) & 255);
            blue[i] = (byte) encode(emission, c & 255);
            enqueue(i);
        }

        /**
         * Pushes each channel on its own to the six neighbours, losing the dampening times 8 per
         * step, so the fill settles at each channel's maximum over all paths.
         */
        void spread(int i) {
            int r = red[i] & 255, g = green[i] & 255, b = blue[i] & 255;
            // 136 is level 1; voxels at or below it are not spread from.
            if (Math.max(r, Math.max(g, b)) <= 17 * 8) return;
            int x = i % side, z = i / side % side, y = i / (side * side);
            for (Direction d : DIRECTIONS) {
                int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                if (nx < 0 || nx >= side || ny < 0 || ny >= side || nz < 0 || nz >= side) continue;
                int n = nx + nz * side + ny * side * side;
                // Skips a neighbour already within one level (8) of this voxel on every channel.
                if (r - 8 <= (red[n] & 255) && g - 8 <= (green[n] & 255) && b - 8 <= (blue[n] & 255)) continue;
                // The neighbour's own dampening, at least 1, is passed as the default.
                int loss = LightEngine.getLightDampeningInto(states[i], states[n], d, Math.max(1, states[n].getLightDampening())) * 8;
                int nr = Math.max(0, r - loss), ng = Math.max(0, g - loss), nb = Math.max(0, b - loss);
                // Nothing is written unless some channel ends above 128, the zero-light floor.
                if (Math.max(nr, Math.max(ng, nb)) <= 16 * 8) continue;
                boolean changed = false;
                if (nr > (red[n] & 255)) {red[n] = (byte) nr; changed = true;}
                if (ng > (green[n] & 255)) {green[n] = (byte) ng; changed = true;}
                if (nb > (blue[n] & 255)) {blue[n] = (byte) nb; changed = true;}
                if (changed) enqueue(n);
            }
        }

        // Normalised linear brightness for each encoded channel value.
        private static final double[] ENERGY = new double[256];
        static {
            // Values of 128 and below carry no light; above that, each step of 8 is one light level.
            for (int i = 129; i < 256; i++) {
                // Each level scales by 1.25, rebased so 248 gives 1; 136 gives 0.8^14 * 0.2 / (1 -
                // 0.8^15), about 0.009.
                ENERGY[i] = Math.max(0, (Math.pow(0.80, 31 - i / 8.0) - Math.pow(0.80, 15)) / (1 - Math.pow(0.80, 15)));
            }
        }
        /**
         * Only the brightest channel counts, so colour does not change direction weights.
         */
        double energy(int i) {return ENERGY[Math.max(red[i] & 255, Math.max(green[i] & 255, blue[i] & 255))];}

        /**
         * Computes the direction light arrives from at this voxel, weighted by the
         * brighter neighbours it can pass from. The x, y and z components are
         * stored around the neutral value 128; alpha holds the light strength.
         */
        int directionAt(int i, int x, int y, int z) {
            double energy = energy(i);
            // Dark voxels encode as 0: no strength and no vector.
            if (energy <= 0) return 0;
            double vx = 0, vy = 0, vz = 0, total = 0;
            for (Direction d : DIRECTIONS) {
                int nx = x + d.getStepX(), ny = y + d.getStepY(), nz = z + d.getStepZ();
                if (nx < 0 || nx >= side || ny < 0 || ny >= side || nz < 0 || nz >= side) continue;
                int n = nx + nz * side + ny * side * side;
                // Only brighter neighbours pull, weighted by the energy gap, and only when their
                // light is not fully blocked (15) on the way in.
                double w = Math.max(0, energy(n) - energy);
                if (w <= 0 || LightEngine.getLightDampeningInto(states[n], states[i], d.getOpposite(),
                        Math.max(1, states[i].getLightDampening())) >= 15) continue;
                vx += d.getStepX() * w; vy += d.getStepY() * w; vz += d.getStepZ() * w; total += w;
            }
            // No component of the sum exceeds total, so scaling by 127 / total keeps each within 1
            // to 255; light only from +x gives 255, 128, 128, and no brighter neighbour leaves all
            // three at 128.
            double scale = total > 1e-12 ? 127.0 / total : 0;
            // Strength saturates: energy 1 gives 236, energy 0.08 gives 128.
            int a = (int) Math.round(255.0 * energy / (energy + 0.08));
            return (a << 24)
                | ((int) Math.round(128 + vx * scale) << 16)
                | ((int) Math.round(128 + vy * scale) << 8)
                | (int) Math.round(128 + vz * scale);
        }

        // Ownership passes to the caller; the build no longer closes the taken image.
        NativeImage takeDirectionImage() {NativeImage result = directionImage; directionImage = null; return result;}

        /**
         * Keeps a voxel in the queue at most once.
         */
        void enqueue(int i) {if (!queued[i]) {queued[i] = true; queue.enqueue(i);}}
        NativeImage takeImage() {NativeImage result = image; image = null; return result;}
        /**
         * Frees whichever images were not taken, so an abandoned build releases them.
         */
        @Override public void close() {if (image != null) {image.close(); image = null;} if (directionImage != null) {directionImage.close(); directionImage = null;}}
    }

    /**
     * Encodes emission and a colour channel as 8 * (level + 16), dropping one level per factor of
     * 1.25 the channel is below 255. Emission 14 at 255 gives 240; at 204, log(0.8) / log(1.25) =
     * -1 gives 232; emission 15 at 255 reaches the 248 cap.
     */
    static int encode(int emission, int channel) {
        return channel == 0 ? 0 : Math.clamp((int) Math.round((emission + 16 + Math.log(channel / 255.0) / Math.log(1.25)) * 8), 0, 248);
    }
}
