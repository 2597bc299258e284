// Stand-in for Minecraft's MinecraftServer: only what Sanctuary calls.
package net.minecraft.server;

public class MinecraftServer {
    private final net.minecraft.world.clock.ServerClockManager clockManager = new net.minecraft.world.clock.ServerClockManager();

    public net.minecraft.world.clock.ServerClockManager clockManager() { return clockManager; }

    public int getTickCount() {
        return 0;
    }

    /** The stand-in runs everything on one thread. */
    public boolean isSameThread() {
        return true;
    }

    public void execute(Runnable task) {
        task.run();
    }

    /** The server's levels by dimension, as the game keeps them; empty until a level is put in. */
    protected final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, net.minecraft.server.level.ServerLevel> levels = new java.util.LinkedHashMap<>();

    public Iterable<net.minecraft.server.level.ServerLevel> getAllLevels() {
        return levels.values();
    }

    public net.minecraft.server.level.ServerLevel getLevel(net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> dimension) {
        return levels.get(dimension);
    }

    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return java.nio.file.Path.of("world");
    }

    private final net.minecraft.server.players.PlayerList playerList = new net.minecraft.server.players.PlayerList();

    public net.minecraft.server.players.PlayerList getPlayerList() {
        return playerList;
    }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        return location -> java.util.Optional.empty();
    }

    private final net.minecraft.server.ServerAdvancementManager advancements = new net.minecraft.server.ServerAdvancementManager();

    public net.minecraft.server.ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    private final net.minecraft.world.level.storage.WorldData worldData = new net.minecraft.world.level.storage.WorldData();

    public net.minecraft.world.level.storage.WorldData getWorldData() {
        return worldData;
    }

    private final net.minecraft.world.level.levelgen.WorldGenSettings worldGenSettings = new net.minecraft.world.level.levelgen.WorldGenSettings(new net.minecraft.world.level.levelgen.WorldOptions(0L));

    public net.minecraft.world.level.levelgen.WorldGenSettings getWorldGenSettings() {
        return worldGenSettings;
    }

    public net.minecraft.server.level.ServerLevel overworld() {
        return levels.get(net.minecraft.world.level.Level.OVERWORLD);
    }
    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.EMPTY; }

    public boolean isSingleplayer() { return false; }

    public boolean isDedicatedServer() { return false; }
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
}
