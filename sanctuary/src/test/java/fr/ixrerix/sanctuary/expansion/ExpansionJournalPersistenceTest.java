/*
 * Checks that ExpansionJournal stores its island list in islands.json under a directory, and that
 * a new journal opened on that directory reads the same list back or throws an IOException. The
 * constructor takes the directory, the world seed and two ints, always 512 and 23 here. Opening
 * with another seed, or over a damaged island entry, must be refused with a fixed message.
 */
package fr.ixrerix.sanctuary.expansion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The laboratory's island journal: the list it commits is the list a restart reads back. */
class ExpansionJournalPersistenceTest {
    private static final long SEED = 77L;

    @Test
    void committedIslandsComeBackAfterAReopen(@TempDir Path dir) throws IOException {
        // A fresh journal already holds the origin island as its first entry.
        ExpansionJournal journal = new ExpansionJournal(dir, SEED, 512, 23);
        ExpansionIsland origin = journal.islands().getFirst();
        assertTrue(origin.origin());
        ExpansionIsland isle = new ExpansionIsland("east_one", "sanctuary", "east", "boreal", 512, 2048, -1024,
                ExpansionIsland.deriveSeed(SEED, "east_one"), "ocean", "reserved", 23, "ab".repeat(32), List.of("village", "city/tower"));
        // commit stores the whole list; the reopen below compares with equals, so every field of
        // both islands must survive the round trip.
        journal.commit(List.of(origin, isle));

        assertEquals(List.of(origin, isle), new ExpansionJournal(dir, SEED, 512, 23).islands());
    }

    @Test
    void aDamagedIslandOrAnotherWorldIsRefused(@TempDir Path dir) throws IOException {
        // Creating the journal writes islands.json for this seed, which the loop below edits.
        new ExpansionJournal(dir, SEED, 512, 23);
        assertEquals("The expansion journal belongs to another world",
                assertThrows(IOException.class, () -> new ExpansionJournal(dir, SEED + 1, 512, 23)).getMessage());
        Path file = dir.resolve("islands.json");
        String good = Files.readString(file);
        // Each damage is applied to a fresh parse of the good file: a missing seed, a text
        // diameter, and a numeric diameter of 300, a value the placement tests also refuse.
        for (Consumer<JsonObject> damage : List.<Consumer<JsonObject>>of(island -> island.remove("seed"),
                island -> island.addProperty("diameter", "wide"), island -> island.addProperty("diameter", 300))) {
            JsonObject root = JsonParser.parseString(good).getAsJsonObject();
            damage.accept(root.getAsJsonArray("islands").get(0).getAsJsonObject());
            Files.writeString(file, root.toString());
            assertEquals("Unreadable expansion journal", assertThrows(IOException.class, () -> new ExpansionJournal(dir, SEED, 512, 23)).getMessage());
        }
    }
}
