/*
 * Checks that the built-in texture pack is registered as enabled by default, and checks
 * ResourcePackTemplate, which copies a template pack into a resourcepacks folder. The button's
 * caption depends on whether that copy already exists. Working in a JUnit temporary game folder
 * lets the test confirm that nothing else is left there and that a second create returns the
 * existing copy. It also checks that a plain file in the copy's place makes create throw, and that
 * the window icon stream starts with the PNG signature.
 */
package fr.ixrerix.sanctuary.client;

import static org.junit.jupiter.api.Assertions.*;

import fr.ixrerix.sanctuary.SanctuaryMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.resource.v1.pack.PackActivationType;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The built-in texture pack the start registers, and the personal copy its "customize" button makes. */
class ResourcePackTest {
    @BeforeAll
    static void startClient() { ClientFixture.start(); }

    @Test
    void builtInPackIsOnAndTheCustomizeButtonCopiesTheTemplateOnce(@TempDir Path game) throws IOException {
        assertEquals(PackActivationType.DEFAULT_ENABLED, ResourceLoader.BUILTIN_PACKS.get(SanctuaryMod.id("textures")));
        Path packs = game.resolve("resourcepacks");
        // With no copy yet, the button offers to customize; once the copy exists its caption
        // becomes open_copy.
        assertEquals("sanctuary.resource_pack.customize", ResourcePackTemplate.button(packs).getMessage().getString());
        Path copy = ResourcePackTemplate.create(packs);
        assertEquals(packs.resolve(ResourcePackTemplate.FOLDER), copy);
        assertTrue(Files.readString(copy.resolve("pack.mcmeta")).contains("personal copy"), "the template's own pack.mcmeta");
        assertTrue(Files.isRegularFile(copy.resolve("pack.png")));
        assertTrue(Files.isDirectory(copy.resolve("assets/sanctuary")));
        // Only resourcepacks may remain in the game folder, so any folder used while copying must
        // be gone by the time create returns.
        try (var left = Files.list(game)) {
            assertEquals(1, left.count(), "no staging folder is left behind");
        }
        assertEquals(copy, ResourcePackTemplate.create(packs), "a second click reuses the copy");
        assertEquals("sanctuary.resource_pack.open_copy", ResourcePackTemplate.button(packs).getMessage().getString());

        Path other = game.resolve("other");
        Files.createDirectories(other);
        // A plain file holding the copy's folder name must make create fail with IOException
        // rather than be reused.
        Files.writeString(other.resolve(ResourcePackTemplate.FOLDER), "a file, not a pack");
        assertThrows(IOException.class, () -> ResourcePackTemplate.create(other));
    }

    @Test
    void windowIconIsTheModsPng() throws IOException {
        try (var icon = ApplicationBrand.icons().getFirst().get()) {
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, icon.readNBytes(4));
        }
    }
}
