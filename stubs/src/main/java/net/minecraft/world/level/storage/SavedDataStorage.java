// Stand-in for Minecraft's SavedDataStorage: only what Sanctuary calls.
package net.minecraft.world.level.storage;

public class SavedDataStorage {
    /**
     * Always null here, unlike Minecraft's, which resolves a file path.
     */
    protected java.nio.file.Path getDataFile(net.minecraft.resources.Identifier id) {
        return null;
    }

    private final java.util.Map<net.minecraft.world.level.saveddata.SavedDataType<?>, net.minecraft.world.level.saveddata.SavedData> cache = new java.util.HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends net.minecraft.world.level.saveddata.SavedData> T get(net.minecraft.world.level.saveddata.SavedDataType<T> type) {
        return (T) cache.get(type);
    }

    public <T extends net.minecraft.world.level.saveddata.SavedData> void set(net.minecraft.world.level.saveddata.SavedDataType<T> type, T data) {
        cache.put(type, data);
    }
}
