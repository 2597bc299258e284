package fr.ixrerix.sanctuary.client.panorama;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.junit.jupiter.api.Test;

/** The panorama options screen saves its rows; a stored resolution other than the offered steps loads as 1024. */
class PanoramaOptionsTest {
    @SuppressWarnings("unchecked")
    private static <T> OptionInstance<T> row(OptionsSubScreen screen, String caption) throws ReflectiveOperationException {
        var field = OptionsSubScreen.class.getDeclaredField("list");
        field.setAccessible(true);
        return (OptionInstance<T>) ((OptionsList) field.get(screen)).options.stream()
                .filter(o -> o.caption().equals(caption)).findFirst().orElseThrow();
    }

    /** Forgets the cached options, as a new game start would. */
    private static PanoramaOptions reload() throws ReflectiveOperationException {
        var cache = PanoramaOptions.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        return PanoramaOptions.get();
    }

    @Test
    void resolutionAndToggleRoundTripThroughTheConfigFile() throws Exception {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("sanctuary-screenshots.json");
        Files.deleteIfExists(file);
        reload();
        var screen = new PanoramaOptionsScreen(null);
        screen.init(320, 240);
        row(screen, "sanctuary.panorama.resolution").set(512);
        row(screen, "sanctuary.panorama.enabled").set(true);
        var loaded = reload();
        assertEquals(512, loaded.resolution);
        assertTrue(loaded.enabled);
        Files.writeString(file, "{\"enabled\": true, \"resolution\": 300}");
        assertEquals(1024, reload().resolution);
        Files.delete(file);
        reload();
    }
}
