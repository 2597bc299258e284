// Stand-in for Fabric Loader's ModContainer: a loaded mod, its metadata and its files (looked up on the classpath).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface ModContainer {
    ModMetadata getMetadata();

    List<Path> getRootPaths();

    Optional<Path> findPath(String file);
}
