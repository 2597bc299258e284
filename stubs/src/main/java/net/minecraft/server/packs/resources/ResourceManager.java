// Stand-in for the host's ResourceManager: only what Sanctuary calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/**
 * Only getResource must be implemented; listResources and listResourceStacks return an empty map
 * in this stub, where the game's managers scan the loaded packs.
 */
public interface ResourceManager {
    Optional<Resource> getResource(Identifier location);
    default Resource getResourceOrThrow(Identifier location) throws FileNotFoundException { return getResource(location).orElseThrow(() -> new FileNotFoundException(location.toString())); }

    default java.util.Map<net.minecraft.resources.Identifier, Resource> listResources(String directory, java.util.function.Predicate<net.minecraft.resources.Identifier> filter) {
        return java.util.Map.of();
    }

    default java.util.Map<net.minecraft.resources.Identifier, java.util.List<Resource>> listResourceStacks(String directory, java.util.function.Predicate<net.minecraft.resources.Identifier> filter) {
        return java.util.Map.of();
    }
}
