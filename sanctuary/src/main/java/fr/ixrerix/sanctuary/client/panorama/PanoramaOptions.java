/*
 * Panorama preferences, loaded once from a JSON file in the config directory and kept in a static
 * instance. A missing, unreadable or malformed file falls back to the defaults, and any resolution
 * other than 256, 512, 1024 or 2048 becomes 1024. save writes to a temporary sibling file and then
 * moves it over the real file atomically.
 */
package fr.ixrerix.sanctuary.client.panorama;

import com.google.gson.GsonBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;

public final class PanoramaOptions {
    public boolean enabled = false;
    public int resolution = 1024;
    private static PanoramaOptions instance;

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("sanctuary-screenshots.json");
    }

    public static PanoramaOptions get() {
        // Loading and normalising happen only on the first call; later field changes are not
        // checked again.
        if (instance == null) {
            try {
                if (Files.exists(path())) {
                    instance = new GsonBuilder().create().fromJson(Files.readString(path()), PanoramaOptions.class);
                }
            } catch (Exception exception) {
                SanctuaryMod.LOGGER.warn("Cannot read panorama preferences", exception);
            }

            // Also covers Gson returning null for an empty file.
            if (instance == null) instance = new PanoramaOptions();
            if (instance.resolution != 256 && instance.resolution != 512 && instance.resolution != 1024 && instance.resolution != 2048) {
                instance.resolution = 1024;
            }
        }
        return instance;
    }

    public void save() {
        try {
            Files.createDirectories(path().getParent());
            // Writing to a temporary file first means a failed write never leaves a half-written
            // preferences file in place.
            Path temporary = path().resolveSibling(path().getFileName() + ".tmp");
            Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(this));
            Files.move(temporary, path(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception exception) {
            SanctuaryMod.LOGGER.warn("Cannot save panorama preferences", exception);
        }
    }
}
