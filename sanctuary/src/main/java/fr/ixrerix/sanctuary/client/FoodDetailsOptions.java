/*
 * Holds four display toggles, all true by default, persisted as JSON in the Fabric config
 * directory. load falls back to defaults when the file is missing, parses to null, or throws; any
 * exception is logged. save writes to a temporary sibling file and then moves it over the target
 * with an atomic replace, so the target only ever holds a fully written file.
 */
package fr.ixrerix.sanctuary.client;

import com.google.gson.GsonBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

public final class FoodDetailsOptions {
    public boolean tooltips = true;
    public boolean saturation = true;
    public boolean exhaustion = true;
    public boolean preview = true;

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("sanctuary-food-details.json");
    }

    public static FoodDetailsOptions load() {
        try {
            if (Files.exists(path())) {
                var loaded = new GsonBuilder().create().fromJson(Files.readString(path()), FoodDetailsOptions.class);
                // Gson yields null for an empty file, which falls through to the defaults.
                if (loaded != null) return loaded;
            }
        } catch (Exception exception) {
            SanctuaryMod.LOGGER.warn("Cannot read food display preferences", exception);
        }
        return new FoodDetailsOptions();
    }

    public void save() {
        try {
            Files.createDirectories(path().getParent());
            // The sibling is named after the target with ".tmp" appended, in the same directory,
            // which lets the move run as an atomic rename.
            var temporary = path().resolveSibling(path().getFileName() + ".tmp");
            Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(this));
            Files.move(temporary, path(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception exception) {
            SanctuaryMod.LOGGER.warn("Cannot save food display preferences", exception);
        }
    }
}
