/*
 * Builds a 64-block cube of coloured light around the camera and publishes it as a 512x512
 * texture. update() runs once per frame. It resets everything when the level or model set changes,
 * drops a build the camera has left, starts a new Build at most every 100 ms when the texture is
 * missing, stale or off-centre, and advances it within about 2 ms. A Build scans blocks and seeds
 * emissive cells, spreads light per RGB channel through a queue, and then packs the cube into an
 * atlas image. The dirty methods bump a revision counter, and a mismatch with the published
 * revision triggers another build.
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
 * Propagates every emissive block in a cube around the camera as separate RGB
 * channels and packs the result, with sky light, into a 2D atlas texture.
 */
final class ColoredLightVolume implements AutoCloseable {
    /**
     * The masks 63 and shifts 6 and 12 used for cell indices assume SIDE is 64.
     */
    static final int SIDE = 64;
    /**
     * 64³ = 262144 cells, indexed as x + z·64 + y·4096.
     */
    static final int COUNT = SIDE * SIDE * SIDE;
    /**
     * 64 horizontal layers of 64x64 tiled 8 across and 8 down give 512x512.
     */
    static final int ATLAS = 512;
    private static final Direction[] DIRECTIONS = Direction.values();

    private final ColoredLightMaterials materials = new ColoredLightMaterials();
    private ClientLevel level;
    /**
     * Held only so the model set can be compared by reference with the current one.
     */
    private Object models;
    private Build build;
    private DynamicTexture texture;
    private BlockPos origin;
    /**
     * Incremented by each dirty call that touches the cube.
     */
    private long revision;
    /**
     * Revision of the published texture; -1 never equals a revision, so a build always starts
     * after a reset.
     */
    private long published = -1;
    private long lastStart;
    private int completed;

    void update() {
        final Minecraft minecraft = Minecraft.getInstance();
        final BlockStateModelSet models = minecraft.getModelManager().getBlockStateModelSet();
        // A new level or model set calls close(), which also clears the material cache, because
        // cached colours come from the old models.
        if (this.level != minecraft.level || this.models != models) {
            close();
            this.level = minecraft.level;
            this.models = models;
        }
        final Vec3 camera = minecraft.gameRenderer.gameRenderState().levelRenderState
                .cameraRenderState.pos;
        final BlockPos wanted = new BlockPos(
                anchor(camera.x), anchor(camera.y), anchor(camera.z));
        final long now = System.nanoTime();
        // The running build is checked against its own cube, not the wanted one, so it is kept as
        // long as the camera stays inside it.
        if (this.build != null && !inside(this.build.origin, BlockPos.containing(camera))) {
            this.build.close();
            this.build = null;
        }
        // A build starts only when none is running, something is stale, and at least 100 ms
        // (100,000,000 ns) have passed since the last start.
        if (this.build == null
                && (this.texture == null
                || !wanted.equals(this.origin)
                || this.published != this.revision)
                && now - this.lastStart >= 100_000_000) {
            // The build records the revision at its start, so dirty calls made while it runs leave
            // published behind revision and cause one more build.
            this.build = new Build(this.level, wanted, this.revision, this.materials);
            this.lastStart = now;
        }
        // Each frame gets a 2 ms budget; advance returns true only once all three phases are done.
        if (this.build != null && this.build.advance(now + 2_000_000)) {
            // takeImage hands the image over, so the build's close() below does not free the
            // pixels the texture now holds.
            if (this.texture == null) {
                this.texture = new DynamicTexture(
                        () -> "Sanctuary coloured light volume",
                        this.build.takeImage());
            } else {
                this.texture.setPixels(this.build.takeImage());
                this.texture.upload();
            }
            this.origin = this.build.origin;
            this.published = this.build.revision;
            this.build.close();
            this.build = null;
            this.completed++;
        }
    }

    /**
     * Snaps to a multiple of 4 and subtracts 32 so the camera sits near the centre and small moves
     * do not change the origin. Example: 10.7 floors to 10, then 8, giving -24; -0.5 floors to -1,
     * and floorDiv gives -4, then -36.
     */
    private static int anchor(final double position) {
        return Math.floorDiv((int) Math.floor(position), 4) * 4 - SIDE / 2;
    }

    /**
     * Bounds are half-open: the origin is inside and origin + 64 is not.
     */
    private static boolean inside(final BlockPos origin, final BlockPos position) {
        return position.getX() >= origin.getX() && position.getX() < origin.getX() + SIDE
                && position.getY() >= origin.getY() && position.getY() < origin.getY() + SIDE
                && position.getZ() >= origin.getZ() && position.getZ() < origin.getZ() + SIDE;
    }

    /**
     * Counts a change in either the published cube or the cube still being built.
     */
    void dirty(final BlockPos position) {
        if (this.origin != null && inside(this.origin, position)
                || this.build != null && inside(this.build.origin, position)) {
            this.revision++;
        }
    }

    void dirtyChunk(final int chunkX, final int chunkZ) {
        if (overlaps(this.origin, chunkX, chunkZ) || this.build != null && overlaps(this.build.origin, chunkX, chunkZ)) {
            this.revision++;
        }
    }

    void dirtySection(final int chunkX, final int chunkY, final int chunkZ) {
        if (overlapsSection(this.origin, chunkX, chunkY, chunkZ)
                || this.build != null && overlapsSection(this.build.origin, chunkX, chunkY, chunkZ)) {
            this.revision++;
        }
    }

    /**
     * Adds the section Y range; an arithmetic shift puts negative Y in the correct section.
     */
    private static boolean overlapsSection(
            final BlockPos origin,
            final int chunkX,
            final int chunkY,
            final int chunkZ
    ) {
        return overlaps(origin, chunkX, chunkZ)
                && chunkY >= origin.getY() >> 4
                && chunkY <= (origin.getY() + SIDE - 1) >> 4;
    }

    /**
     * A null origin never overlaps. Example: origin x -24 spans -24..39, covering chunks -2
     * through 2.
     */
    private static boolean overlaps(final BlockPos origin, final int chunkX, final int chunkZ) {
        return origin != null
                && chunkX >= origin.getX() >> 4
                && chunkX <= (origin.getX() + SIDE - 1) >> 4
                && chunkZ >= origin.getZ() >> 4
                && chunkZ <= (origin.getZ() + SIDE - 1) >> 4;
    }

    DynamicTexture texture() {
        return this.texture;
    }

    BlockPos origin() {
        return this.origin;
    }

    /**
     * True once a texture exists, no build is running and no dirty call has come in since it was
     * published.
     */
    boolean settled() {
        return this.texture != null && this.build == null && this.revision == this.published;
    }

    int completed() {
        return this.completed;
    }

    int cachedStates() {
        return this.materials.cachedStates();
    }

    /**
     * Reads back the published cell, or 0 outside it. Layer y sits at column (y & 7)·64 and row (y
     * >> 3)·64; for example y = 10 is at (128 + x, 64 + z).
     */
    int sample(final BlockPos position) {
        if (this.texture == null || !inside(this.origin, position)) return 0;
        final int x = position.getX() - this.origin.getX();
        final int y = position.getY() - this.origin.getY();
        final int z = position.getZ() - this.origin.getZ();
        return this.texture.getPixels()
                .getPixel(x + (y & 7) * SIDE, z + (y >> 3) * SIDE);
    }

    /**
     * Resets the revisions and the throttle as well, so the next update starts a build right away.
     */
    @Override
    public void close() {
        if (this.build != null) {
            this.build.close();
            this.build = null;
        }
        if (this.texture != null) {
            this.texture.close();
            this.texture = null;
        }
        this.materials.clear();
        this.level = null;
        this.models = null;
        this.origin = null;
        this.published = -1;
        this.revision = 0;
        this.lastStart = 0;
    }

    /**
     * One rebuild in progress; it owns its arrays and atlas image until takeImage.
     */
    private static final class Build implements AutoCloseable {
        final ClientLevel level;
        final BlockPos origin;
        final long revision;
        final ColoredLightMaterials materials;
        /**
         * Captured during the scan so spread can look up light dampening without touching the
         * level.
         */
        final BlockState[] states = new BlockState[COUNT];
        /**
         * Light channels hold 0..240 as unsigned bytes, 16 units per light level.
         */
        final byte[] red = new byte[COUNT];
        final byte[] green = new byte[COUNT];
        final byte[] blue = new byte[COUNT];
        /**
         * Sky light is 0..255 (level × 17); cells outside loaded chunks or the build height stay
         * 0.
         */
        final byte[] sky = new byte[COUNT];
        /**
         * Stops a cell from being in the queue twice.
         */
        final boolean[] queued = new boolean[COUNT];
        final IntArrayFIFOQueue queue = new IntArrayFIFOQueue();
        /**
         * A 64-block span starting at a multiple of 4 can touch 5 chunks per axis, hence 5x5.
         */
        final LevelChunk[] chunks = new LevelChunk[25];
        final int cx;
        final int cz;
        final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        NativeImage image = new NativeImage(ATLAS, ATLAS, false);
        /**
         * scan and packed are resume cursors, so advance can stop at the deadline and continue
         * next frame.
         */
        int scan;
        int packed;

        Build(
                final ClientLevel level,
                final BlockPos origin,
                final long revision,
                final ColoredLightMaterials materials
        ) {
            this.level = level;
            this.origin = origin;
            this.revision = revision;
            this.materials = materials;
            this.cx = origin.getX() >> 4;
            this.cz = origin.getZ() >> 4;
            // Chunks the client has not loaded come back null and are treated as bedrock in scan.
            for (int z = 0; z < 5; z++) {
                for (int x = 0; x < 5; x++) {
                    this.chunks[x + z * 5] = level.getChunkSource()
                            .getChunk(this.cx + x, this.cz + z, ChunkStatus.FULL, false);
                }
            }
        }

        /**
         * Each phase checks the clock only every 128 scans, 128 spreads or 512 packs, which keeps
         * the cost of nanoTime low; the counters advance before the check, so a resumed call does
         * not repeat work.
         */
        boolean advance(final long deadline) {
            while (this.scan < COUNT) {
                scan(this.scan++);
                if ((this.scan & 127) == 0 && System.nanoTime() >= deadline) {
                    return false;
                }
            }
            int work = 0;
            while (!this.queue.isEmpty()) {
                final int index = this.queue.dequeueInt();
                // Cleared before spreading so a later, brighter value can queue the cell again.
                this.queued[index] = false;
                spread(index);
                if ((++work & 127) == 0 && System.nanoTime() >= deadline) {
                    return false;
                }
            }
            while (this.packed < COUNT) {
                final int index = this.packed++;
                final int x = index & 63;
                final int z = index >> 6 & 63;
                final int y = index >> 12;
                // Packs sky into the top byte and red, green and blue below it, at the same atlas
                // position that sample reads.
                this.image.setPixel(x + (y & 7) * SIDE, z + (y >> 3) * SIDE,
                        (this.sky[index] & 0xff) << 24
                                | (this.red[index] & 0xff) << 16
                                | (this.green[index] & 0xff) << 8
                                | this.blue[index] & 0xff);
                if ((this.packed & 511) == 0 && System.nanoTime() >= deadline) {
                    return false;
                }
            }
            return true;
        }

        void scan(final int index) {
            final int x = this.origin.getX() + (index & 63);
            final int z = this.origin.getZ() + (index >> 6 & 63);
            final int y = this.origin.getY() + (index >> 12);
            this.pos.set(x, y, z);
            // The cube lies within the 5x5 chunk window, so the index stays in 0..24.
            final LevelChunk chunk = this.chunks[(x >> 4) - this.cx + ((z >> 4) - this.cz) * 5];
            // Unloaded or out-of-height cells become bedrock, which blocks the spread.
            final BlockState state = chunk == null || this.level.isOutsideBuildHeight(y)
                    ? Blocks.BEDROCK.defaultBlockState()
                    : chunk.getBlockState(this.pos);
            this.states[index] = state;
            if (chunk != null && !this.level.isOutsideBuildHeight(y)) {
                // Level 0..15 times 17 fills 0..255, so 15 gives 255.
                this.sky[index] = (byte) (this.level.getBrightness(LightLayer.SKY, this.pos) * 17);
            }
            final int emission = state.getLightEmission();
            // Non-emitting blocks only serve as obstacles for the spread.
            if (emission <= 0) return;
            final int color = this.materials.color(state);
            this.red[index] = (byte) encode(emission, color >> 16 & 0xff);
            this.green[index] = (byte) encode(emission, color >> 8 & 0xff);
            this.blue[index] = (byte) encode(emission, color & 0xff);
            enqueue(index);
        }

        /**
         * Breadth-first spread that keeps the highest value of each channel. A cell with every
         * channel at 16 or less stops, because each step costs at least 16.
         */
        void spread(final int index) {
            final int r = this.red[index] & 0xff;
            final int g = this.green[index] & 0xff;
            final int b = this.blue[index] & 0xff;
            if (Math.max(r, Math.max(g, b)) <= 16) return;
            final int x = index & (SIDE - 1);
            final int z = (index >> 6) & (SIDE - 1);
            final int y = index >> 12;
            for (final Direction d : DIRECTIONS) {
                final int nx = x + d.getStepX();
                final int ny = y + d.getStepY();
                final int nz = z + d.getStepZ();
                if (nx < 0 || nx >= SIDE || ny < 0 || ny >= SIDE
                        || nz < 0 || nz >= SIDE) {
                    continue;
                }
                final int neighbour = nx + (nz << 6) + (ny << 12);
                // Skipped when the neighbour is already within 16 of this cell on all three
                // channels, since no step can raise it.
                if (r - 16 <= (this.red[neighbour] & 0xff)
                        && g - 16 <= (this.green[neighbour] & 0xff)
                        && b - 16 <= (this.blue[neighbour] & 0xff)) {
                    continue;
                }
                // The engine's dampening into the neighbour, with the neighbour's own dampening
                // floored at 1 as the fallback, is scaled by 16. Example: into air the loss is 16,
                // so 240 becomes 224.
                final int loss = LightEngine.getLightDampeningInto(states[index], states[neighbour], d,
                        Math.max(1, this.states[neighbour].getLightDampening())) * 16;
                final int nextRed = Math.max(0, r - loss);
                final int nextGreen = Math.max(0, g - loss);
                final int nextBlue = Math.max(0, b - loss);
                boolean changed = false;
                // Channels are raised separately, so overlapping lights of different colours blend
                // by taking the larger value per channel.
                if (nextRed > (this.red[neighbour] & 0xff)) {
                    this.red[neighbour] = (byte) nextRed;
                    changed = true;
                }
                if (nextGreen > (this.green[neighbour] & 0xff)) {
                    this.green[neighbour] = (byte) nextGreen;
                    changed = true;
                }
                if (nextBlue > (this.blue[neighbour] & 0xff)) {
                    this.blue[neighbour] = (byte) nextBlue;
                    changed = true;
                }
                if (changed) enqueue(neighbour);
            }
        }

        void enqueue(final int index) {
            if (!this.queued[index]) {
                this.queued[index] = true;
                this.queue.enqueue(index);
            }
        }

        /**
         * Ownership passes to the caller, and the field is nulled so close() leaves the image
         * alone.
         */
        NativeImage takeImage() {
            final NativeImage result = this.image;
            this.image = null;
            return result;
        }

        @Override
        public void close() {
            if (this.image != null) {
                this.image.close();
                this.image = null;
            }
        }
    }

    /**
     * Turns emission 0..15 and a channel 0..255 into 0..240, dropping one light level for every
     * factor of 1.25 the channel falls below 255. Example: emission 15 with 255 gives 240; with
     * 128, log(128/255)/log(1.25) ≈ -3.09, so (15 - 3.09)·16 ≈ 191. A channel of 0 returns 0
     * directly, because log(0) is negative infinity.
     */
    static int encode(final int emission, final int channel) {
        return channel == 0 ? 0 : Math.clamp((int) Math.round(
                (emission + Math.log(channel / 255.0) / Math.log(1.25)) * 16), 0, 240);
    }
}
