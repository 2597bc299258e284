/*
 * Follows PreloadProgress, the per-server state a loading screen reads. Building a SanctuaryWorld
 * leaves it in the spawn phase. A Scope switches the phase for a block and puts the previous state
 * back on close, and the first player to join clears it. Updates from any other server, and a
 * dedicated server's begin, leave it untouched.
 */
package fr.ixrerix.sanctuary.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The loading screen reads the phase the integrated server is in, from start until the first join. */
class PreloadProgressTest {
    @Test
    void phasesRunFromServerStartToTheFirstJoin(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        PreloadProgress.State spawn = PreloadProgress.current();
        assertSame(world, spawn.server());
        assertEquals("spawn", spawn.phase());
        assertTrue(PreloadProgress.observedPhases().containsAll(Set.of("server", "spawn")));
        MinecraftServer other = new MinecraftServer();
        try (PreloadProgress.Scope scope = PreloadProgress.phase(world, "chunks")) {
            assertEquals("chunks", PreloadProgress.current().phase());
            // A new phase keeps the start time of the state it replaces.
            assertEquals(spawn.started(), PreloadProgress.current().started());
            // Another server's events leave this one's state alone.
            PreloadProgress.stage(other, "elsewhere");
            PreloadProgress.clear(other);
            assertEquals("chunks", PreloadProgress.current().phase());
        }
        // Closing the scope restores the spawn state exactly, start time included.
        assertEquals(spawn, PreloadProgress.current());
        world.inhabitant("Ana", false);
        // The first inhabitant joining clears the state.
        assertNull(PreloadProgress.current());
        // A dedicated server shows no loading screen.
        PreloadProgress.begin(new MinecraftServer() {
            @Override public boolean isDedicatedServer() { return true; }
        });
        assertNull(PreloadProgress.current());
    }
}
