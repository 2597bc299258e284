/*
 * Keeps the shader preferences in one lazily loaded, JSON-backed object. enabled() loads the file
 * on first use and falls back to defaults when the file is missing or unreadable. It also forces
 * every numeric setting into its range or bucket. Each accessor calls it first, so preferences is
 * non-null from then on. Setters apply the same limits and rewrite the whole file, while active()
 * combines the user's switch with progression state and the absence of a known external rendering
 * mod.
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

/** Client-only shader preferences, stored as JSON in the config directory. */
public final class VanillaLight {
    public static final Identifier EFFECT = Identifier.fromNamespaceAndPath(
            "sanctuary", "vanilla_light");

    /**
     * Evaluated once at class initialization from the mods Fabric has loaded, so the value is
     * fixed for the session.
     */
    private static final boolean EXTERNAL_ENGINE =
            FabricLoader.getInstance().isModLoaded("iris")
            || FabricLoader.getInstance().isModLoaded("oculus")
            || FabricLoader.getInstance().isModLoaded("canvas");

    /**
     * Null until the first enabled() call, then shared by every getter and setter.
     */
    private static Preferences preferences;

    private VanillaLight() { }

    /**
     * These initial values are the defaults used when the file is missing, empty or fails to
     * parse.
     */
    private static final class Preferences {
        boolean enabled = true;
        boolean naturalWater = true;
        int waterIntensity = 100;
        int saturation = 142;
        boolean pixelShadows = true;
        boolean bloom = true;
        boolean sunshafts = true;
        int sunshaftIntensity = 35;
        boolean lensFlare = true;
        int lensFlareIntensity = 30;
        boolean pbr = true;
        int pbrIntensity = 80;
        boolean ssgi = true;
        boolean coloredLights = true;
        boolean warmTorches = false;
        int coloredLightIntensity = 30;
        int coloredLightDistance = 16;
        int ssgiIntensity = 35;
        int bloomIntensity = 20;
        int bloomRadius = 50;
        boolean oreEmission = true;
        int oreIntensity = 50;
        boolean edgeHighlights = true;
        int edgeIntensity = 30;
        int edgeDistance = 32;
        int shadowPixels = 16;
        int shadowDistance = 128;
    }

    /**
     * Resolved again on every call from Fabric's config directory.
     */
    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve("sanctuary-shaders.json");
    }

    /** The user's intended state, deliberately independent of external-engine precedence. */
    public static boolean enabled() {
        if (preferences == null) {
            try {
                // A missing file yields defaults without a warning. A malformed or unreadable one
                // is logged and also falls back.
                if (Files.isRegularFile(path()))
                    preferences = new GsonBuilder().create().fromJson(
                            Files.readString(path()), Preferences.class);
            } catch (Exception e) {
                SanctuaryMod.LOGGER.warn("Cannot read Sanctuary shader preference", e);
            }
            // Gson returns null for an empty file, which also lands here.
            if (preferences == null) preferences = new Preferences();
            // Clamps hand-edited values, so 150 becomes 100 and -5 becomes 0.
            preferences.sunshaftIntensity = Math.clamp(preferences.sunshaftIntensity, 0, 100);
            preferences.lensFlareIntensity = Math.clamp(preferences.lensFlareIntensity, 0, 100);
            preferences.pbrIntensity = Math.clamp(preferences.pbrIntensity, 0, 100);
            preferences.coloredLightIntensity = Math.clamp(preferences.coloredLightIntensity, 0, 100);
            preferences.coloredLightDistance = normalizeColoredLightDistance(
                    preferences.coloredLightDistance);
            preferences.ssgiIntensity = Math.clamp(preferences.ssgiIntensity, 0, 100);
            preferences.bloomIntensity = Math.clamp(preferences.bloomIntensity, 0, 100);
            preferences.bloomRadius = Math.clamp(preferences.bloomRadius, 0, 100);
            preferences.oreIntensity = Math.clamp(preferences.oreIntensity, 0, 100);
            preferences.edgeIntensity = Math.clamp(preferences.edgeIntensity, 0, 100);
            // Edge distance uses the same 16 to 256 buckets as the shadow distance.
            preferences.edgeDistance = normalizeShadowDistance(preferences.edgeDistance);
            preferences.waterIntensity = Math.clamp(preferences.waterIntensity, 0, 100);
            // Saturation alone allows values up to 200.
            preferences.saturation = Math.clamp(preferences.saturation, 0, 200);
            preferences.shadowPixels = normalizePrecision(preferences.shadowPixels);
            preferences.shadowDistance = normalizeShadowDistance(preferences.shadowDistance);
        }
        return preferences.enabled;
    }

    /** When an external engine owns the frame, Sanctuary must not coexist with it. */
    public static boolean externalEngine() {
        return EXTERNAL_ENGINE;
    }

    public static boolean active() {
        // Short-circuits, so if either earlier check fails, enabled() is not evaluated and this
        // call does not load the file.
        return ProgressionClient.active() && !EXTERNAL_ENGINE && enabled();
    }

    public static boolean naturalWater() {
        // Called only for its loading side effect; the returned flag is ignored here and in every
        // accessor below.
        enabled();
        return preferences.naturalWater;
    }

    public static int waterIntensity() {
        enabled();
        return preferences.waterIntensity;
    }

    public static void setNaturalWater(final boolean value) {
        enabled();
        preferences.naturalWater = value;
        // Every setter writes the whole preferences object to disk immediately.
        save();
    }

    public static void setWaterIntensity(final int value) {
        enabled();
        // Setters clamp to the same range as loading, so saved files stay within it.
        preferences.waterIntensity = Math.clamp(value, 0, 100);
        save();
    }

    public static int saturation() {
        enabled();
        return preferences.saturation;
    }

    public static boolean edgeHighlights() {
        enabled();
        return preferences.edgeHighlights;
    }

    public static int edgeDistance() {
        enabled();
        return preferences.edgeDistance;
    }

    public static void setEdgeDistance(final int value) {
        enabled();
        // Snapped to 16, 32, 64, 128 or 256.
        preferences.edgeDistance = normalizeShadowDistance(value);
        save();
    }

    public static int edgeIntensity() {
        enabled();
        return preferences.edgeIntensity;
    }

    public static void setEdgeHighlights(final boolean value) {
        enabled();
        preferences.edgeHighlights = value;
        save();
    }

    public static void setEdgeIntensity(final int value) {
        enabled();
        preferences.edgeIntensity = Math.clamp(value, 0, 100);
        save();
    }

    public static boolean sunshafts() {
        enabled();
        return preferences.sunshafts;
    }

    /**
     * Stays between 0 and 100. Sunshafts treats 0 as off and divides the value by 100.
     */
    public static int sunshaftIntensity() {
        enabled();
        return preferences.sunshaftIntensity;
    }

    public static void setSunshafts(final boolean value) {
        enabled();
        preferences.sunshafts = value;
        save();
    }

    public static void setSunshaftIntensity(final int value) {
        enabled();
        preferences.sunshaftIntensity = Math.clamp(value, 0, 100);
        save();
    }

    public static boolean lensFlare() {
        enabled();
        return preferences.lensFlare;
    }

    public static int lensFlareIntensity() {
        enabled();
        return preferences.lensFlareIntensity;
    }

    public static void setLensFlare(final boolean value) {
        enabled();
        preferences.lensFlare = value;
        save();
    }

    public static void setLensFlareIntensity(final int value) {
        enabled();
        preferences.lensFlareIntensity = Math.clamp(value, 0, 100);
        save();
    }

    public static boolean pbr() {
        enabled();
        return preferences.pbr;
    }

    public static int pbrIntensity() {
        enabled();
        return preferences.pbrIntensity;
    }

    public static void setPbr(final boolean value) {
        enabled();
        preferences.pbr = value;
        save();
    }

    public static void setPbrIntensity(final int value) {
        enabled();
        preferences.pbrIntensity = Math.clamp(value, 0, 100);
        save();
    }

    public static boolean warmTorches() {
        enabled();
        return preferences.warmTorches;
    }

    public static void setWarmTorches(final boolean value) {
        enabled();
        preferences.warmTorches = value;
        save();
    }

    public static boolean coloredLights() {
        enabled();
        return preferences.coloredLights;
    }

    public static int coloredLightIntensity() {
        enabled();
        return preferences.coloredLightIntensity;
    }

    public static void setColoredLights(final boolean value) {
        enabled();
        preferences.coloredLights = value;
        save();
    }

    public static void setColoredLightIntensity(final int value) {
        enabled();
        preferences.coloredLightIntensity = Math.clamp(value, 0, 100);
        save();
    }

    public static int coloredLightDistance() {
        enabled();
        return preferences.coloredLightDistance;
    }

    public static void setColoredLightDistance(final int value) {
        enabled();
        preferences.coloredLightDistance = normalizeColoredLightDistance(value);
        save();
    }

    /**
     * Snaps to 8, 16, 32 or 64, switching at 1.5 times each lower bucket. So 20 gives 16, 30 gives
     * 32 and 100 gives 64. Anything below 12, negatives included, gives 8.
     */
    static int normalizeColoredLightDistance(final int value) {
        return value < 12 ? 8 : value < 24 ? 16 : value < 48 ? 32 : 64;
    }

    public static boolean ssgi() {
        enabled();
        return preferences.ssgi;
    }

    public static int ssgiIntensity() {
        enabled();
        return preferences.ssgiIntensity;
    }

    public static void setSsgi(final boolean value) {
        enabled();
        preferences.ssgi = value;
        save();
    }

    public static void setSsgiIntensity(final int value) {
        enabled();
        preferences.ssgiIntensity = Math.clamp(value, 0, 100);
        save();
    }

    public static boolean bloom() {
        enabled();
        return preferences.bloom;
    }

    public static int bloomIntensity() {
        enabled();
        return preferences.bloomIntensity;
    }

    public static int bloomRadius() {
        enabled();
        return preferences.bloomRadius;
    }

    public static boolean oreEmission() {
        enabled();
        return preferences.oreEmission;
    }

    public static int oreIntensity() {
        enabled();
        return preferences.oreIntensity;
    }

    public static void setBloom(final boolean value) {
        enabled();
        preferences.bloom = value;
        save();
    }

    public static void setBloomIntensity(final int value) {
        enabled();
        preferences.bloomIntensity = Math.clamp(value, 0, 100);
        save();
    }

    public static void setBloomRadius(final int value) {
        enabled();
        preferences.bloomRadius = Math.clamp(value, 0, 100);
        save();
    }

    public static void setOreEmission(final boolean value) {
        enabled();
        preferences.oreEmission = value;
        save();
    }

    public static void setOreIntensity(final int value) {
        enabled();
        preferences.oreIntensity = Math.clamp(value, 0, 100);
        save();
    }

    public static boolean pixelShadows() {
        enabled();
        return preferences.pixelShadows;
    }

    public static int shadowPixels() {
        enabled();
        return preferences.shadowPixels;
    }

    /**
     * Always 16, 32, 64, 128 or 256 after loading. Sunshafts uses half of it, capped at 64, as the
     * shaft range.
     */
    public static int shadowDistance() {
        enabled();
        return preferences.shadowDistance;
    }

    public static void setSaturation(final int value) {
        enabled();
        preferences.saturation = Math.clamp(value, 0, 200);
        save();
    }

    public static void setPixelShadows(final boolean value) {
        enabled();
        preferences.pixelShadows = value;
        save();
    }

    public static void setShadowPixels(final int value) {
        enabled();
        preferences.shadowPixels = normalizePrecision(value);
        save();
    }

    public static void setShadowDistance(final int value) {
        enabled();
        preferences.shadowDistance = normalizeShadowDistance(value);
        save();
    }

    public static void setEnabled(final boolean value) {
        enabled();
        // Records only the user's choice; active() still returns false while an external engine is
        // present.
        preferences.enabled = value;
        save();
    }

    /**
     * Uses the same 1.5x switching points extended to 128, so 50 gives 64 and 100 gives 128.
     */
    private static int normalizePrecision(final int value) {
        return value < 12 ? 8 : value < 24 ? 16 : value < 48
                ? 32 : value < 96 ? 64 : 128;
    }

    /**
     * Switches at 24, 48, 96 and 192, so 150 gives 128 and 200 gives 256.
     */
    private static int normalizeShadowDistance(final int value) {
        return value < 24 ? 16 : value < 48 ? 32 : value < 96
                ? 64 : value < 192 ? 128 : 256;
    }

    private static void save() {
        try {
            Files.createDirectories(path().getParent());
            // Writes pretty-printed JSON to a sibling .tmp file, then moves it over the real file
            // atomically. A failed write therefore leaves the previous file in place.
            final var temporary = path().resolveSibling(path().getFileName() + ".tmp");
            Files.writeString(temporary,
                    new GsonBuilder().setPrettyPrinting().create().toJson(preferences));
            Files.move(temporary, path(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception e) {
            SanctuaryMod.LOGGER.warn("Cannot save Sanctuary shader preference", e);
        }
    }

}
