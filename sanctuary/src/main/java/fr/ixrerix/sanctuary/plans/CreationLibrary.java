/*
 * Finds the schematic or model files that can be imported. It looks in a sanctuary folder inside
 * the game's schematics directory and also in that directory itself, filtering files by name and
 * sorting them by name regardless of case.
 */
package fr.ixrerix.sanctuary.plans;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class CreationLibrary {
    public enum Kind { SCHEMATIC, MODEL }

    public static Path directory() {
        return FabricLoader.getInstance().getGameDir().resolve("schematics/sanctuary");
    }

    /**
     * Matching uses the lower-cased file name, so "House.SCHEM" counts as a schematic. Models
     * accept only .glb files.
     */
    public static boolean accepts(Path file, Kind kind) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (kind == Kind.MODEL) return name.endsWith(".glb");
        // recent-completed.nbt is never offered as a schematic.
        return !name.equals("recent-completed.nbt")
                && name.matches(".+\\.(litematic|schem|nbt|schematic)");
    }

    public static List<Path> files(Kind kind) throws IOException { return files(directory(), kind); }

    public static List<Path> files(Path directory, Kind kind) throws IOException {
        ArrayList<Path> found = new ArrayList<>();
        // Both the given folder and its parent are scanned. A folder that does not exist is
        // skipped, while an IOException from the listing itself is passed to the caller.
        for (Path root : List.of(directory, directory.getParent())) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> stream = Files.list(root)) {
                // From each folder, at most the first 1,000 accepted files in path order are kept.
                stream.filter(Files::isRegularFile).filter(path -> accepts(path, kind))
                        .sorted().limit(1_000).forEach(found::add);
            }
        }
        // Duplicate paths are dropped, and the final list is ordered by lower-cased file name, so
        // files from the two folders are mixed together in that order.
        return found.stream().distinct().sorted(Comparator.comparing(
                path -> path.getFileName().toString().toLowerCase(Locale.ROOT))).toList();
    }

    private CreationLibrary() {}
}
