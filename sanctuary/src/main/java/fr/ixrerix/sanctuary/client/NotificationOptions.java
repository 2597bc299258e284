package fr.ixrerix.sanctuary.client;

import com.google.gson.GsonBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.notifications.NotificationLayout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Notification feed preferences, stored as JSON in the config directory; public fields map
 * directly to JSON keys. The pinned advancements are kept here too, so pins survive a restart.
 */
public final class NotificationOptions {
    /**
     * Gson builds the object through the no-argument constructor, so these initial values apply to
     * keys missing from the file.
     */
    public boolean discoveries = true;
    public boolean collections = true;
    public boolean advancements = true;
    public boolean pinnedAdvancements = true;
    public NotificationLayout.Position position = NotificationLayout.Position.TOP_LEFT;
    public int seconds = 6;
    public List<String> pinned = new ArrayList<>();

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("sanctuary-notifications.json");
    }

    /**
     * Missing, empty or unreadable files fall back to the defaults; read errors are logged rather
     * than thrown. Out-of-range values are brought back to the defaults' range.
     */
    public static NotificationOptions load() {
        try {
            if (Files.exists(path())) {
                var loaded = new GsonBuilder().create().fromJson(Files.readString(path()), NotificationOptions.class);
                // An empty file parses to null and falls through to the defaults.
                if (loaded != null) {
                    // An explicit null, or a name matching no constant, leaves position null, so
                    // the default is put back.
                    if (loaded.position == null) loaded.position = NotificationLayout.Position.TOP_LEFT;
                    if (loaded.pinned == null) loaded.pinned = new ArrayList<>();
                    // For example, 0 becomes 3 and 60 becomes 15. The file itself keeps the old
                    // value until the next save.
                    loaded.seconds = Math.clamp(loaded.seconds, 3, 15);
                    return loaded;
                }
            }
        } catch (Exception exception) {
            SanctuaryMod.LOGGER.warn("Cannot read notification preferences", exception);
        }
        return new NotificationOptions();
    }

    public void save() {
        try {
            Files.createDirectories(path().getParent());
            // Write to a temporary file and then move it into place atomically, so a crash never
            // leaves a half-written config.
            var temporary = path().resolveSibling(path().getFileName() + ".tmp");
            Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(this));
            Files.move(temporary, path(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception exception) {
            SanctuaryMod.LOGGER.warn("Cannot save notification preferences", exception);
        }
    }
}
