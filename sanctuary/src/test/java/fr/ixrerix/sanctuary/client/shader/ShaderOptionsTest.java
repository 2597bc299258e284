/*
 * Drives the shader options screen against the real config file and VanillaLight's cached
 * preferences. The test deletes the file and clears the cache, then sets four rows through the
 * screen. It clears the cache again, so that the getters are served from what was written to disk
 * rather than from memory, and checks the values came back snapped and clamped. It then writes a
 * hand-edited JSON file and checks that loading it snaps and clamps those keys and leaves absent
 * ones at their defaults.
 */
package fr.ixrerix.sanctuary.client.shader;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.junit.jupiter.api.Test;

/** The shader options screen writes through VanillaLight, which snaps, clamps and saves each value. */
class ShaderOptionsTest {
    /**
     * Finds a screen row by its caption key, reading the screen's private "list" field by
     * reflection. The unchecked cast relies on the caller choosing T to match the row's value
     * type, and orElseThrow fails the test when no row has the caption "sanctuary.shaders." plus
     * the given name.
     */
    @SuppressWarnings("unchecked")
    private static <T> OptionInstance<T> row(OptionsSubScreen screen, String caption) throws ReflectiveOperationException {
        var field = OptionsSubScreen.class.getDeclaredField("list");
        field.setAccessible(true);
        return (OptionInstance<T>) ((OptionsList) field.get(screen)).options.stream()
                .filter(o -> o.caption().equals("sanctuary.shaders." + caption)).findFirst().orElseThrow();
    }

    /** Forgets the cached preferences, as a new game start would. */
    private static void reload() throws ReflectiveOperationException {
        var cache = VanillaLight.class.getDeclaredField("preferences");
        cache.setAccessible(true);
        // The field is static, so the instance argument is null; setting it to null makes the next
        // getter call load the preferences again.
        cache.set(null, null);
    }

    @Test
    void optionsSnapClampSaveAndLoadBack() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("sanctuary-shaders.json");
        // Starting without a file means the screen opens on defaults rather than on values left
        // over from an earlier run.
        Files.deleteIfExists(file);
        reload();
        var screen = new ShaderOptionsScreen(null);
        // init builds the options list that row() reads, so it has to run before any row lookup.
        screen.init(320, 240);
        row(screen, "shadow_distance").set(100);
        row(screen, "colored_light_distance").set(40);
        row(screen, "bloom").set(false);
        row(screen, "saturation").set(250);
        reload();
        // The expected values show 100 snapped to 128 and 40 snapped to 32, bloom kept as false,
        // and saturation 250 clamped down to 200, all read back from the file after the cache was
        // cleared.
        assertEquals(List.of(128, 32, false, 200),
                List.<Object>of(VanillaLight.shadowDistance(), VanillaLight.coloredLightDistance(), VanillaLight.bloom(), VanillaLight.saturation()));
        assertFalse(VanillaLight.active(), "no progression snapshot: the effect stays off");
        // The keys in this file come back as follows: shadowPixels 20 becomes 16, edgeDistance
        // 5000 is clamped to 256, and pbrIntensity -3 is clamped to 0. Saturation is absent from
        // the file, so it reads the default of 142.
        Files.writeString(file, "{\"shadowPixels\": 20, \"edgeDistance\": 5000, \"pbrIntensity\": -3}");
        reload();
        assertEquals(List.of(16, 256, 0, 142), List.of(VanillaLight.shadowPixels(), VanillaLight.edgeDistance(), VanillaLight.pbrIntensity(), VanillaLight.saturation()),
                "hand-edited values are snapped and clamped; missing ones keep their defaults");
        // Removing the file and clearing the cache leaves later tests starting from defaults.
        Files.delete(file);
        reload();
    }
}
