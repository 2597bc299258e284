/*
 * Holds the client-side shader preference (an on/off flag and a saturation level) and decides
 * whether the effect should run. The preference is loaded from a JSON file in the config directory
 * on first use, and every setter writes it straight back. active() combines the flag with the
 * progression state and a check, made once, for other shader engines.
 */
package fr.ixrerix.sanctuary.client.shader;

import com.google.gson.GsonBuilder;

import fr.ixrerix.sanctuary.SanctuaryMod;
import fr.ixrerix.sanctuary.client.ProgressionClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;

public final class VanillaLight {
    public static final Identifier EFFECT = Identifier.fromNamespaceAndPath("sanctuary", "vanilla_light");
    /**
     * Evaluated once when the class loads, so a shader mod counts only if it is already loaded by
     * then.
     */
    private static final boolean EXTERNAL_ENGINE = FabricLoader.getInstance().isModLoaded("iris")
            || FabricLoader.getInstance().isModLoaded("oculus") || FabricLoader.getInstance().isModLoaded("canvas");
    private static Preferences preferences;

    private VanillaLight() {
    }

    /**
     * Defaults used when the file is missing, unreadable or holds JSON null.
     */
    private static final class Preferences {
        boolean enabled = true;
        int saturation = 142;
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("sanctuary-shaders.json");
    }

    /**
     * Doubles as the lazy loader: the first call reads the file and later calls only return the
     * cached flag. A read or parse failure is logged and replaced by defaults, so callers always
     * get a non-null preferences object afterwards.
     */
    public static boolean enabled() {
        if (preferences == null) {
            try {
                if (Files.isRegularFile(path()))
                    preferences = new GsonBuilder().create().fromJson(Files.readString(path()), Preferences.class);
            } catch (Exception exception) {
                SanctuaryMod.LOGGER.warn("Cannot read Sanctuary shader preference", exception);
            }
            if (preferences == null)
                preferences = new Preferences();
            // The range is enforced on load too, so a stored 500 becomes 200 and a stored -3
            // becomes 0.
            preferences.saturation = Math.clamp(preferences.saturation, 0, 200);
        }
        return preferences.enabled;
    }

    public static boolean externalEngine() {
        return EXTERNAL_ENGINE;
    }

    public static boolean active() {
        return ProgressionClient.active() && !EXTERNAL_ENGINE && enabled();
    }

    public static int saturation() {
        // Called only to make sure preferences has been loaded before it is read.
        enabled();
        return preferences.saturation;
    }

    public static void setSaturation(final int value) {
        enabled();
        preferences.saturation = Math.clamp(value, 0, 200);
        save();
    }

    public static void setEnabled(final boolean value) {
        enabled();
        preferences.enabled = value;
        save();
    }

    /**
     * The new value is already in memory before this runs, so a failed write is only logged and
     * the change lasts until the game closes.
     */
    private static void save() {
        try {
            var parent = path().getParent();
            Files.createDirectories(parent);
            // The JSON is written to a sibling .tmp file and then moved over the target
            // atomically, so the config file is replaced whole rather than left half-written.
            var temporary = path().resolveSibling(path().getFileName() + ".tmp");
            Files.writeString(temporary, new GsonBuilder().setPrettyPrinting().create().toJson(preferences));
            Files.move(temporary, path(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception exception) {
            SanctuaryMod.LOGGER.warn("Cannot save Sanctuary shader preference", exception);
        }
    }
}
