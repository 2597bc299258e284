package fr.ixrerix.sanctuary.client.panorama;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The panorama options screen saves its rows; a stored resolution other than the offered steps loads as 1024.
 * The capture itself borrows the game renderer through an instance mixin nothing applies here, so the images it
 * writes per face are checked through PanoramaDepth, which it hands each face's depth and fog to.
 */
class PanoramaOptionsTest {
    @SuppressWarnings("unchecked")
    private static <T> OptionInstance<T> row(OptionsSubScreen screen, String caption) throws ReflectiveOperationException {
        // The rows are held in a private field and read by reflection; a row is found by its
        // caption.
        var field = OptionsSubScreen.class.getDeclaredField("list");
        field.setAccessible(true);
        return (OptionInstance<T>) ((OptionsList) field.get(screen)).options.stream()
                .filter(o -> o.caption().equals(caption)).findFirst().orElseThrow();
    }

    /** Forgets the cached options, as a new game start would. */
    private static PanoramaOptions reload() throws ReflectiveOperationException {
        // Clearing the cached instance by reflection makes get() read the file again.
        var cache = PanoramaOptions.class.getDeclaredField("instance");
        cache.setAccessible(true);
        cache.set(null, null);
        return PanoramaOptions.get();
    }

    @Test
    void resolutionAndToggleRoundTripThroughTheConfigFile() throws Exception {
        // Deleting the file first makes the test start from the defaults.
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
        // 300 is not one of the offered steps, so it loads as 1024.
        Files.writeString(file, "{\"enabled\": true, \"resolution\": 300}");
        assertEquals(1024, reload().resolution);
        Files.delete(file);
        // Reloads once the file is gone so the cache holds the defaults again.
        reload();
    }

    private static int sample(Path file) throws java.io.IOException {
        // Band 0 of the top-left pixel: the one sample a 1x1 face has.
        return javax.imageio.ImageIO.read(file.toFile()).getRaster().getSample(0, 0, 0);
    }

    @Test
    void facesStoreDistanceAndFogOnlyWhenTheGameDrawsFog(@TempDir Path dir) throws Exception {
        // Fog ramps over 20..60 blocks of render distance; the inverse projection maps depth 0.75 to 30 blocks ahead.
        var fog = new PanoramaDepth.Fog(100, 200, 20, 60, 0, 0, new float[] {1, 1, 1, 1});
        var inverse = new org.joml.Matrix4f().scale(40);
        PanoramaDepth.write(dir, 0, 1, new float[] {0.75F}, inverse, true, 60, fog, true);
        // At 30 blocks of a 60-block range, depth is 0.5 × 65535 ≈ 32768. Fog at 30 on the 20..60
        // ramp is (30 - 20) / 40 = 0.25 × 65535 ≈ 16384.
        assertEquals(List.of(32768, 16384), List.of(sample(dir.resolve("depth_0.png")), sample(dir.resolve("fog_0.png"))));
        // The raw depth buffer value is stored unchanged as a little-endian 32-bit float.
        assertEquals(0.75F, java.nio.ByteBuffer.wrap(Files.readAllBytes(dir.resolve("depth_0.f32"))).order(java.nio.ByteOrder.LITTLE_ENDIAN).getFloat());
        PanoramaDepth.write(dir, 1, 1, new float[] {0.75F}, inverse, true, 60, fog, false);
        // With fog off in game, the fog image is written as 0 however far away the pixel is.
        assertEquals(0, sample(dir.resolve("fog_1.png")), "fog switched off in game");
        PanoramaDepth.write(dir, 2, 1, new float[] {0}, inverse, true, 60, fog, true);
        // Depth 0 counts as open sky: both images reach the top of the 16-bit range.
        assertEquals(List.of(65535, 65535), List.of(sample(dir.resolve("depth_2.png")), sample(dir.resolve("fog_2.png"))), "open sky");
        // Writing face 0 again throws rather than overwriting the files already there.
        assertThrows(java.nio.file.FileAlreadyExistsException.class, () -> PanoramaDepth.write(dir, 0, 1, new float[] {0}, inverse, true, 60, fog, true));
    }
}
