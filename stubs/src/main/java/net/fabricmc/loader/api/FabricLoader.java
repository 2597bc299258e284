// Stand-in for Fabric Loader's FabricLoader: the loaded mods (from fabric.mod.json on the classpath) and the game folders (run/ under the working directory).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);

    Path getGameDir();

    Path getConfigDir();

    boolean isDevelopmentEnvironment();

    <T> List<T> getEntrypoints(String key, Class<T> type);
}
