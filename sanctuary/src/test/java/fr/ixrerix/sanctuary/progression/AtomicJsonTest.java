/*
 * Tests AtomicJson, the JSON file helper behind the stores, in a temporary directory. write takes
 * the bytes the caller last saw (null when there was no file) plus the new text, and returns the
 * bytes now on disk. Each later write therefore passes the previous result as its expected
 * content, and a mismatch throws IOException. read and write both take a byte limit. parse and
 * fields are checked for strict syntax and an exact set of keys.
 */
package fr.ixrerix.sanctuary.progression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParseException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The JSON file helper behind the stores. */
class AtomicJsonTest {
    /**
     * Names are sorted so the result compares with an expected list whatever order the directory
     * listing uses.
     */
    private static List<String> files(Path dir) throws IOException {
        try (var list = Files.list(dir)) {
            return list.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void readsWithinTheLimitAndReplacesOnlyWhatItLastSaw(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("data/store.json");
        // A missing file reads as null; the data folder does not exist yet, and the first write
        // creates it.
        assertNull(AtomicJson.read(file, 100));
        byte[] first = AtomicJson.write(file, null, "{\"a\":1}", 100);
        assertArrayEquals("{\"a\":1}".getBytes(StandardCharsets.UTF_8), AtomicJson.read(file, 100));
        // The stored content is seven bytes, over the limit of three.
        assertThrows(IOException.class, () -> AtomicJson.read(file, 3));
        // The new text is eleven bytes, over the limit of eight, so the write is refused.
        assertThrows(IOException.class, () -> AtomicJson.write(file, first, "{\"a\":12345}", 8));
        // Unchanged bytes are not rewritten: the file keeps its old timestamp.
        FileTime old = FileTime.fromMillis(1_000_000L);
        Files.setLastModifiedTime(file, old);
        // Writing identical text returns the bytes already there.
        assertArrayEquals(first, AtomicJson.write(file, first, "{\"a\":1}", 100));
        assertEquals(old, Files.getLastModifiedTime(file));
        // A write replaces the whole file and leaves no temporary file behind.
        byte[] second = AtomicJson.write(file, first, "{\"a\":2}", 100);
        assertEquals("{\"a\":2}", Files.readString(file));
        // Only the target file remains in the folder.
        assertEquals(List.of("store.json"), files(file.getParent()));
        // A write based on stale bytes (the file changed meanwhile) is refused and changes nothing.
        assertThrows(IOException.class, () -> AtomicJson.write(file, first, "{\"a\":3}", 100));
        // Null says no file was expected, but one exists.
        assertThrows(IOException.class, () -> AtomicJson.write(file, null, "{\"a\":3}", 100));
        assertArrayEquals(second, AtomicJson.read(file, 100));
    }

    @Test
    void parseIsStrictAndFieldsMustMatchExactly() {
        assertEquals(1, AtomicJson.parse("{\"a\":1}").getAsJsonObject().get("a").getAsInt());
        // An unquoted key is rejected.
        assertThrows(JsonParseException.class, () -> AtomicJson.parse("{a:1}"));
        // Content after the first value is rejected.
        assertThrows(JsonParseException.class, () -> AtomicJson.parse("{\"a\":1} {}"));
        // Key order does not matter as long as the sets match.
        AtomicJson.fields(AtomicJson.parse("{\"a\":1,\"b\":2}"), "b", "a");
        // A required key is missing.
        assertThrows(IllegalArgumentException.class, () -> AtomicJson.fields(AtomicJson.parse("{\"a\":1}"), "a", "b"));
        // An extra key is present.
        assertThrows(IllegalArgumentException.class, () -> AtomicJson.fields(AtomicJson.parse("{\"a\":1,\"c\":2}"), "a"));
        // A value that is not an object is refused.
        assertThrows(IllegalArgumentException.class, () -> AtomicJson.fields(AtomicJson.parse("[1]"), "a"));
    }
}
