/*
 * Checks the structure census at two levels: the /sanctuary census structures command and its
 * refusals of unknown scopes, and the StructureCensusMemory behind it. The memory gathers evidence
 * per chunk: structure starts observed in a chunk, and a separate FEATURES observation marking
 * that the chunk has passed features. A site counts as generated only once both are in. Snapshots
 * of the memory go to StructureCensusStore, which keys its file by world seed.
 */
package fr.ixrerix.sanctuary.knowledge.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.impl.Launcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /sanctuary census structures reports the recorded sites; the census memory and its file keep them. */
class StructureCensusCommandsTest {
    /**
     * A fresh console source per call keeps each returned list to that command's own output.
     */
    private static List<String> run(String line) throws CommandSyntaxException {
        MinecraftServer server = Launcher.start().server();
        CommandSourceStack source = CommandSourceStack.console(server);
        Launcher.start().dispatcher().execute(line, source);
        return source.output().stream().map(o -> (o.success() ? "" : "!") + o.message().getString()).toList();
    }

    @Test
    void structureCensusReportsAndRefusesUnknownScopes() throws Exception {
        // With nothing recorded the summary is all zeros, yet the overworld still gets its own
        // dimension line.
        assertEquals(List.of("sanctuary.structures.census.summary [0, 0, 0]", "sanctuary.structures.census.dimension [minecraft:overworld, 0]",
                "sanctuary.structures.census.help"),
                run("sanctuary census structures"));
        // Only the last line is checked, since other lines can come before the failure.
        assertEquals("!sanctuary.structures.census.unknown_island [north]", run("sanctuary census structures island north").getLast());
        assertEquals(List.of("!sanctuary.structures.census.unknown_dimension [minecraft:the_end]"),
                run("sanctuary census structures dimension minecraft:the_end"));
    }

    @Test
    void memoryMergesEvidenceAndStoreKeepsItPerSeed(@TempDir Path dir) throws Exception {
        var memory = new StructureCensusMemory();
        // Chunk (2, -1) spans blocks x 32 to 47 and z -16 to -1, exactly the bounds of the village
        // start below, so that evidence belongs here.
        var chunk = new StructureCensusMemory.ChunkKey("minecraft:overworld", 2, -1);
        var start = new StructureCensusMemory.Site(new StructureCensusMemory.SiteKey("minecraft:overworld", "minecraft:village", 2, 0, -1, false),
                List.of(new StructureCensusMemory.Bounds(32, 60, -16, 47, 70, -1)));
        // observe returns true when the evidence changes the memory and false when the same
        // evidence is observed again.
        assertTrue(memory.observe(chunk, StructureCensusMemory.STARTS, List.of(start)));
        assertFalse(memory.observe(chunk, StructureCensusMemory.STARTS, List.of(start)));
        // The start's chunk has not passed features yet, so the site is accepted but not generated.
        assertFalse(memory.snapshot().generated(start));
        // An empty FEATURES list still counts as a change: it records that the chunk passed
        // features, which makes the start generated.
        assertTrue(memory.observe(chunk, StructureCensusMemory.FEATURES, List.of()));
        assertTrue(memory.snapshot().generated(start));
        // Of the two chunks asked about, only (2, -1) has any evidence, and the expected Coverage
        // reflects that.
        var coverage = memory.snapshot().coverage(List.of(chunk, new StructureCensusMemory.ChunkKey("minecraft:overworld", 3, -1)));
        assertEquals(new StructureCensusMemory.Coverage(2, 1, 1, 0), coverage);
        // Evidence must belong to the chunk it is observed in; features must be monster rooms.
        assertThrows(IllegalArgumentException.class, () -> memory.observe(new StructureCensusMemory.ChunkKey("minecraft:overworld", 0, 0),
                StructureCensusMemory.STARTS, List.of(start)));
        assertThrows(IllegalArgumentException.class, () -> new StructureCensusMemory.Site(
                new StructureCensusMemory.SiteKey("minecraft:overworld", "minecraft:village", 5, 64, 5, true),
                List.of(new StructureCensusMemory.Bounds(0, 60, 0, 4, 64, 4))));

        // A snapshot saved under seed 42 loads back equal. Read under seed 43 it fails, and a
        // folder with no file yields an empty memory.
        new StructureCensusStore(dir, 42L).save(memory.snapshot());
        assertEquals(memory.snapshot(), new StructureCensusStore(dir, 42L).load());
        assertThrows(java.io.IOException.class, () -> new StructureCensusStore(dir, 43L).load());
        assertEquals(Map.of(), new StructureCensusStore(dir.resolve("empty"), 42L).load().chunks());
    }
}
