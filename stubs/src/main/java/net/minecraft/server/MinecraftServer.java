// Stand-in for Minecraft's MinecraftServer: only what Sanctuary calls.
package net.minecraft.server;

public class MinecraftServer {
    private final net.minecraft.world.clock.ServerClockManager clockManager = new net.minecraft.world.clock.ServerClockManager();

    public net.minecraft.world.clock.ServerClockManager clockManager() { return clockManager; }

    /**
     * Always 0, where the game counts the ticks the server has run.
     */
    public int getTickCount() {
        return 0;
    }

    /** The stand-in runs everything on one thread. */
    public boolean isSameThread() {
        return true;
    }

    /**
     * Runs the task at once on the caller's thread; the game queues it for the server thread when
     * called from elsewhere.
     */
    public void execute(Runnable task) {
        task.run();
    }

    /** The server's levels by dimension, as the game keeps them; empty until a level is put in. */
    protected final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>, net.minecraft.server.level.ServerLevel> levels = new java.util.LinkedHashMap<>();

    /** Puts the overworld in, as the game does when the server starts: a level of this server with the game rule defaults. */
    public void createLevels() {
        levels.put(net.minecraft.world.level.Level.OVERWORLD, new net.minecraft.server.level.ServerLevel(this));
    }

    public Iterable<net.minecraft.server.level.ServerLevel> getAllLevels() {
        return levels.values();
    }

    /** The world folder sits under the game folder (run/ beside the launcher's config). */
    public java.nio.file.Path getWorldPath(net.minecraft.world.level.storage.LevelResource resource) {
        return net.fabricmc.loader.api.FabricLoader.getInstance().getGameDir().resolve("world").resolve(resource.id()).normalize();
    }

    private final net.minecraft.server.players.PlayerList playerList = new net.minecraft.server.players.PlayerList();

    public net.minecraft.server.players.PlayerList getPlayerList() {
        return playerList;
    }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** The server's data: each loaded mod's data/ folder, as the host reads the data pack of a mod's jar. */
    public net.minecraft.server.packs.resources.ResourceManager getResourceManager() {
        // A fresh manager on each call that reads each mod's data folder directly, with no data
        // pack stacking or reload as in the game.
        return new net.minecraft.server.packs.resources.ResourceManager() {
            @Override
            public java.util.Optional<net.minecraft.server.packs.resources.Resource> getResource(net.minecraft.resources.Identifier location) {
                for (var mod : net.fabricmc.loader.impl.FabricLoaderImpl.INSTANCE.mods()) {
                    var file = mod.findPath("data/" + location.getNamespace() + "/" + location.getPath());
                    if (file.isPresent()) return java.util.Optional.of(new net.minecraft.server.packs.resources.Resource(mod.id(), () -> java.nio.file.Files.newInputStream(file.get())));
                }
                return java.util.Optional.empty();
            }

            @Override
            public java.util.Map<net.minecraft.resources.Identifier, net.minecraft.server.packs.resources.Resource> listResources(String directory, java.util.function.Predicate<net.minecraft.resources.Identifier> filter) {
                var found = new java.util.TreeMap<net.minecraft.resources.Identifier, net.minecraft.server.packs.resources.Resource>();
                for (var mod : net.fabricmc.loader.impl.FabricLoaderImpl.INSTANCE.mods()) {
                    var data = mod.findPath("data");
                    if (data.isEmpty()) continue;
                    try (var namespaces = java.nio.file.Files.list(data.get())) {
                        for (var namespace : namespaces.toList()) {
                            var folder = namespace.resolve(directory);
                            if (!java.nio.file.Files.isDirectory(folder)) continue;
                            try (var files = java.nio.file.Files.walk(folder)) {
                                for (var file : files.filter(java.nio.file.Files::isRegularFile).toList()) {
                                    var id = net.minecraft.resources.Identifier.fromNamespaceAndPath(namespace.getFileName().toString(),
                                            directory + "/" + folder.relativize(file).toString().replace('\\', '/'));
                                    if (filter.test(id)) found.put(id, new net.minecraft.server.packs.resources.Resource(mod.id(), () -> java.nio.file.Files.newInputStream(file)));
                                }
                            }
                        }
                    } catch (java.io.IOException e) {
                        throw new java.io.UncheckedIOException(e);
                    }
                }
                return found;
            }
        };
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
    /**
     * No registries at all here, where the game's server holds its full registry set.
     */
    public net.minecraft.core.RegistryAccess registryAccess() { return net.minecraft.core.RegistryAccess.EMPTY; }

    /**
     * Both this and isDedicatedServer give false, which no real server does: it is either
     * dedicated or a singleplayer one.
     */
    public boolean isSingleplayer() { return false; }

    public boolean isDedicatedServer() { return false; }
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    public ReloadableServerRegistries.Holder reloadableRegistries() { return reloadableRegistries; }
}
