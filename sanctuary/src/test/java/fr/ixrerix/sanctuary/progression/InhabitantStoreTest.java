/*
 * Runs one store through creation, arrival, reload and refused files on the same path, so each
 * later step depends on what the store before it wrote to disk.
 */
package fr.ixrerix.sanctuary.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The inhabitants file: seeded palette, one colour each, saved before it is kept, bound to its world. */
class InhabitantStoreTest {
    @Test
    void inhabitantsSurviveARestartAndKeepTheirOwnColour(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("data/sanctuary-inhabitants.json");
        InhabitantStore store = new InhabitantStore(file, 42L, 3);
        List<Integer> palette = store.available();
        assertEquals(3, palette.size());
        // A store on another path with the same seed and size must produce the same three colours
        // in the same order.
        assertEquals(palette, new InhabitantStore(dir.resolve("other.json"), 42L, 3).available());
        UUID ana = UUID.randomUUID();
        UUID bob = UUID.randomUUID();
        assertTrue(store.create(ana, "Ana", "hello", palette.get(0)));
        // Taken colour, colour outside the palette, bad bio, second creation: refused.
        assertFalse(store.create(bob, "Bob", "", palette.get(0)));
        // Picks 0, or 1 when 0 is a palette colour.
        assertFalse(store.create(bob, "Bob", "", palette.contains(0) ? 1 : 0));
        assertFalse(store.create(bob, "Bob", "line\nbreak", palette.get(1)));
        assertFalse(store.create(ana, "Ana", "", palette.get(1)));
        assertTrue(store.arrive(ana));
        // Arrival is reported once: a second call for the same inhabitant returns false.
        assertFalse(store.arrive(ana));

        InhabitantStore reloaded = new InhabitantStore(file, 42L, 3);
        assertEquals(store.entries(), reloaded.entries());
        assertTrue(reloaded.get(ana).arrived());
        // Ana took palette index 0, so the two untaken colours remain, in their original order.
        assertEquals(palette.subList(1, 3), reloaded.available());
        // Once every colour is taken the palette grows.
        assertTrue(reloaded.create(bob, "Bob", "", palette.get(1)));
        UUID cy = UUID.randomUUID();
        assertTrue(reloaded.create(cy, "Cy", "", palette.get(2)));
        // With all three seeded colours taken, available() holds exactly one new colour.
        assertEquals(1, reloaded.available().size());

        // Another world's file, a damaged file or an outside edit is refused.
        assertThrows(IOException.class, () -> new InhabitantStore(file, 43L, 3));
        // Schema and seed match but nothing else is present, which is refused as bad content
        // (IllegalArgumentException) rather than as an I/O failure.
        Files.writeString(dir.resolve("bad.json"), "{\"schema\":1,\"seed\":42}");
        assertThrows(IllegalArgumentException.class, () -> new InhabitantStore(dir.resolve("bad.json"), 42L, 3));
        Files.writeString(file, Files.readString(file).replace("Ana", "Eve"));
        // After the file is edited outside the store, saving Cy's arrival throws, and the next
        // line shows the flag was not set in memory either.
        assertThrows(IOException.class, () -> reloaded.arrive(cy));
        assertFalse(reloaded.get(cy).arrived());
    }
}
