// Stand-in for Minecraft's ServerLevel: only what Sanctuary calls.
package net.minecraft.server.level;

public class ServerLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.WorldGenLevel {
    protected net.minecraft.world.level.entity.PersistentEntitySectionManager<net.minecraft.world.entity.Entity> entityManager;

    protected it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet<net.minecraft.world.level.BlockEventData> blockEvents;

    protected java.util.List<net.minecraft.world.level.BlockEventData> blockEventsToReschedule;

    private final net.minecraft.server.MinecraftServer server;

    /**
     * Built with no generator and no random state, so getGenerator and randomState on it give
     * null.
     */
    private final net.minecraft.server.level.ServerChunkCache chunkSource = new net.minecraft.server.level.ServerChunkCache(new net.minecraft.server.level.ChunkMap(), null, null);

    /** A level of no server (a test's own level says which server it belongs to). */
    public ServerLevel() {
        this(null);
    }

    /** A level of the given server, as the server creates its overworld: no generator runs here. */
    public ServerLevel(net.minecraft.server.MinecraftServer server) {
        this.server = server;
    }

    public net.minecraft.server.level.ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public net.minecraft.server.MinecraftServer getServer() {
        return server;
    }

    /** A server level is its own level. */
    @Override
    public ServerLevel getLevel() {
        return this;
    }

    /**
     * Always the overworld, whatever level this is; the game gives the level's own dimension.
     */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension() {
        return net.minecraft.world.level.Level.OVERWORLD;
    }

    /**
     * Always 0, not the world seed.
     */
    public long getSeed() {
        return 0L;
    }

    private final net.minecraft.world.level.StructureManager structureManager = new net.minecraft.world.level.StructureManager();

    public net.minecraft.world.level.StructureManager structureManager() {
        return structureManager;
    }

    /**
     * Null here, as are the POI manager, paletted container factory and the block and fluid ticks
     * below; the game's level always has them.
     */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureTemplateManager() {
        return null;
    }

    public net.minecraft.world.entity.ai.village.poi.PoiManager getPoiManager() {
        return null;
    }

    public net.minecraft.world.level.chunk.PalettedContainerFactory palettedContainerFactory() {
        return null;
    }

    /** The server's players standing in this level. */
    public java.util.List<net.minecraft.server.level.ServerPlayer> players() {
        return server == null ? java.util.List.of() : server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
    }

    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.block.Block> getBlockTicks() {
        return null;
    }

    public net.minecraft.world.ticks.LevelTicks<net.minecraft.world.level.material.Fluid> getFluidTicks() {
        return null;
    }

    /**
     * Does nothing; the game sends the event to the players tracking the entity.
     */
    public void broadcastEntityEvent(net.minecraft.world.entity.Entity entity, byte event) {
    }

    public Iterable<net.minecraft.world.entity.Entity> getAllEntities() {
        return entitiesInLevel();
    }

    /** Adds the entity and everything riding it. */
    @Override
    public void addFreshEntityWithPassengers(net.minecraft.world.entity.Entity entity) {
        addFreshEntity(entity);
        for (net.minecraft.world.entity.Entity passenger : entity.getIndirectPassengers()) addFreshEntity(passenger);
    }

    /**
     * Sends nothing and reports 0 players reached, and the per-player form below gives false.
     */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return 0;
    }

    public <T extends net.minecraft.core.particles.ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return false;
    }

    private final net.minecraft.world.level.storage.SavedDataStorage dataStorage = new net.minecraft.world.level.storage.SavedDataStorage();

    public net.minecraft.world.level.storage.SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    /**
     * Ignored; the game stores the respawn point.
     */
    public void setRespawnData(net.minecraft.world.level.storage.LevelData.RespawnData data) {
    }

    private final net.minecraft.world.level.gamerules.GameRules gameRules = new net.minecraft.world.level.gamerules.GameRules();

    public net.minecraft.world.level.gamerules.GameRules getGameRules() {
        return gameRules;
    }

    private final net.minecraft.world.level.saveddata.WeatherData weatherData = new net.minecraft.world.level.saveddata.WeatherData();

    public net.minecraft.world.level.saveddata.WeatherData getWeatherData() {
        return weatherData;
    }
    public net.minecraft.world.entity.Entity getEntity(java.util.UUID id) {
        for (net.minecraft.world.entity.Entity e : entitiesInLevel()) if (e.getUUID().equals(id)) return e;
        return null;
    }
    public void broadcastDamageEvent(net.minecraft.world.entity.Entity entity, net.minecraft.world.damagesource.DamageSource source) {}

    private final net.minecraft.server.waypoints.ServerWaypointManager waypointManager = new net.minecraft.server.waypoints.ServerWaypointManager();

    public net.minecraft.server.waypoints.ServerWaypointManager getWaypointManager() { return waypointManager; }
}
