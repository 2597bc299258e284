// Stand-in for Minecraft's Level: only what Sanctuary calls.
package net.minecraft.world.level;

/**
 * Reads as an empty world: every block is air, no chunk counts as loaded, and setBlock stores
 * nothing and returns false, unlike Minecraft, which keeps placed blocks and reports them.
 */
public class Level implements net.minecraft.world.level.LevelAccessor {
    @Override public int getHeight() { return 0; }
    @Override public int getMinY() { return 0; }
    @Override public net.minecraft.world.level.block.entity.BlockEntity getBlockEntity(net.minecraft.core.BlockPos pos) { return null; }
    @Override public net.minecraft.world.level.block.state.BlockState getBlockState(net.minecraft.core.BlockPos pos) { return net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(); }
    @Override public net.minecraft.world.level.material.FluidState getFluidState(net.minecraft.core.BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public boolean isClientSide() { return false; }
    private final net.minecraft.world.damagesource.DamageSources damageSources = new net.minecraft.world.damagesource.DamageSources();
    public net.minecraft.world.damagesource.DamageSources damageSources() { return damageSources; }
    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.EMPTY; }

    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD = net.minecraft.resources.ResourceKey.create(
            net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.withDefaultNamespace("dimension")),
            net.minecraft.resources.Identifier.withDefaultNamespace("overworld"));

    private final net.minecraft.world.level.border.WorldBorder worldBorder = new net.minecraft.world.level.border.WorldBorder();

    public net.minecraft.world.level.border.WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public net.minecraft.resources.ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public net.minecraft.server.MinecraftServer getServer() {
        return null;
    }

    /**
     * Always false here, so isLoaded is too, while Minecraft reports whether the chunk holding the
     * position is loaded.
     */
    public boolean hasChunkAt(net.minecraft.core.BlockPos pos) {
        return false;
    }

    public boolean isLoaded(net.minecraft.core.BlockPos pos) {
        return hasChunkAt(pos);
    }

    /**
     * Always false here, since isInsideBuildHeight is false, while Minecraft checks the build
     * height and the horizontal world limits.
     */
    public boolean isInWorldBounds(net.minecraft.core.BlockPos pos) {
        return isInsideBuildHeight(pos);
    }

    public boolean shouldTickBlocksAt(net.minecraft.core.BlockPos pos) {
        return false;
    }

    public net.minecraft.world.level.chunk.LevelChunk getChunkAt(net.minecraft.core.BlockPos pos) {
        return null;
    }

    public boolean setBlockAndUpdate(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        return setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    /**
     * Removes nothing and returns false here, while Minecraft breaks the block and may drop its
     * items.
     */
    public boolean destroyBlock(net.minecraft.core.BlockPos pos, boolean drop) {
        return false;
    }

    public void setBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
    }

    public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
    }

    public void scheduleTick(net.minecraft.core.BlockPos pos, net.minecraft.world.level.material.Fluid fluid, int delay) {
    }

    /**
     * Fixed at 0 here, while Minecraft counts the level's ticks.
     */
    public long getGameTime() {
        return 0L;
    }

    public boolean mayInteract(net.minecraft.world.entity.Entity entity, net.minecraft.core.BlockPos pos) {
        return true;
    }

    public boolean hasSignal(net.minecraft.core.BlockPos pos, net.minecraft.core.Direction direction) {
        return false;
    }

    public int getSeaLevel() {
        return 63;
    }

    private final net.minecraft.util.RandomSource random = net.minecraft.util.RandomSource.create();

    public net.minecraft.util.RandomSource getRandom() {
        return random;
    }

    public void playSound(net.minecraft.world.entity.Entity source, net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource category, float volume, float pitch) {
    }

    public void destroyBlockProgress(int breakerId, net.minecraft.core.BlockPos pos, int progress) {
    }

    public void updateNeighborsAt(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.Block block) {
    }

    /**
     * Returns the position as given, while Minecraft moves it to the heightmap's surface height.
     */
    public net.minecraft.core.BlockPos getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types type, net.minecraft.core.BlockPos pos) {
        return pos;
    }

    public boolean canHaveWeather() {
        return true;
    }

    // The entities added to this level, kept until they are removed (plain bookkeeping: no ticking, no physics).
    private final java.util.List<net.minecraft.world.entity.Entity> entities = new java.util.ArrayList<>();
    /** The players of this level (a server level lists its own). */
    public java.util.List<? extends net.minecraft.world.entity.player.Player> players() { return java.util.List.of(); }
    /** The entities in this level now: the ones added and not removed, and its players. */
    protected java.util.List<net.minecraft.world.entity.Entity> entitiesInLevel() {
        java.util.Set<net.minecraft.world.entity.Entity> all = new java.util.LinkedHashSet<>(entities);
        all.addAll(players());
        all.removeIf(net.minecraft.world.entity.Entity::isRemoved);
        return new java.util.ArrayList<>(all);
    }
    public java.util.List<net.minecraft.world.entity.Entity> getEntities(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super net.minecraft.world.entity.Entity> filter) {
        java.util.List<net.minecraft.world.entity.Entity> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : entitiesInLevel()) if (e != except && box.intersects(e.getBoundingBox()) && filter.test(e)) found.add(e);
        return found;
    }
    public <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> type, net.minecraft.world.phys.AABB box, java.util.function.Predicate<? super T> filter) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity e : entitiesInLevel()) if (type.isInstance(e) && box.intersects(e.getBoundingBox()) && filter.test(type.cast(e))) found.add(type.cast(e));
        return found;
    }
    public boolean noCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) { return true; }
    public boolean noBlockCollision(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB box) { return true; }
    /** No world here: every ray reaches its end without a hit. */
    public net.minecraft.world.phys.BlockHitResult clip(ClipContext context) {
        net.minecraft.world.phys.Vec3 to = context.getTo();
        return net.minecraft.world.phys.BlockHitResult.miss(to, net.minecraft.core.Direction.UP, net.minecraft.core.BlockPos.containing(to.x, to.y, to.z));
    }
    public net.minecraft.world.entity.Entity getEntity(int id) {
        for (net.minecraft.world.entity.Entity e : entitiesInLevel()) if (e.getId() == id) return e;
        return null;
    }
    /**
     * Always true here, and each entity is recorded once, while Minecraft can refuse an entity and
     * return false.
     */
    public boolean addFreshEntity(net.minecraft.world.entity.Entity entity) { if (!entities.contains(entity)) entities.add(entity); return true; }
    public net.minecraft.world.Difficulty getDifficulty() { return net.minecraft.world.Difficulty.NORMAL; }
    public boolean canSeeSky(net.minecraft.core.BlockPos pos) { return true; }
    /**
     * Fixed full light here, while Minecraft reads the light engine.
     */
    public int getRawBrightness(net.minecraft.core.BlockPos pos, int darkening) { return 15; }
    public boolean isThundering() { return false; }
    public boolean isDarkOutside() { return false; }
    public void levelEvent(int event, net.minecraft.core.BlockPos pos, int data) {}
    public void levelEvent(net.minecraft.world.entity.Entity source, int event, net.minecraft.core.BlockPos pos, int data) {}
    public boolean removeBlock(net.minecraft.core.BlockPos pos, boolean moved) { return setBlock(pos, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3); }
    public void sendBlockUpdated(net.minecraft.core.BlockPos pos, net.minecraft.world.level.block.state.BlockState old, net.minecraft.world.level.block.state.BlockState state, int flags) {}
    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() {
        return net.minecraft.world.flag.FeatureFlagSet.ALL;
    }

    public boolean isUnobstructed(net.minecraft.world.entity.Entity except, net.minecraft.world.phys.shapes.VoxelShape shape) {
        return true;
    }
    // Fabric's attachment API (injected by Fabric): values are kept per target.
    private final java.util.Map<net.fabricmc.fabric.api.attachment.v1.AttachmentType<?>, Object> attachments = new java.util.HashMap<>();
    @SuppressWarnings("unchecked")
    public <A> A getAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) { return (A) attachments.get(type); }
    @SuppressWarnings("unchecked")
    public <A> A setAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type, A value) { return (A) (value == null ? attachments.remove(type) : attachments.put(type, value)); }
    public void playLocalSound(double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) { }
    public void playLocalSound(net.minecraft.core.BlockPos pos, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch, boolean distanceDelay) { }
    public void addParticle(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) { }
    /**
     * Empty here: no blast, no damage and no broken blocks, unlike Minecraft.
     */
    public void explode(net.minecraft.world.entity.Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {}
    public void playSound(net.minecraft.world.entity.Entity source, double x, double y, double z, net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource category, float volume, float pitch) {}
    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() { return null; }
    public net.minecraft.world.level.dimension.DimensionType dimensionType() { return new net.minecraft.world.level.dimension.DimensionType(); }
    public java.util.List<net.minecraft.world.phys.shapes.VoxelShape> getEntityCollisions(net.minecraft.world.entity.Entity entity, net.minecraft.world.phys.AABB area) { return java.util.List.of(); }
}
