/*
 * Checks that the use_sanctuary rule is read once, at overworld load: an off world stays
 * unsupported even after the rule is turned on, an on world gets a healthy session, and a server
 * stop releases the lock and drops the session.
 */
package fr.ixrerix.sanctuary.progression;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The use_sanctuary game rule decides, when the overworld loads, whether Sanctuary gameplay runs. */
class SanctuaryGameplayTest {
    @Test
    void ruleIsReadWhenTheOverworldLoadsThenLocked(@TempDir Path on, @TempDir Path off) {
        SanctuaryWorld plain = new SanctuaryWorld(off, false);
        assertFalse(SanctuaryGameplay.supported(plain));
        assertNull(ProgressionService.session(plain));
        // Even with the rule off, loading the overworld locks the choice.
        assertTrue(SanctuaryGameplay.locked(plain));
        // Turning the rule on afterwards changes nothing until a restart.
        plain.overworld.getGameRules().set(SanctuaryGameplay.ENABLED, true, plain);
        assertFalse(SanctuaryGameplay.supported(plain));

        SanctuaryWorld world = new SanctuaryWorld(on, true);
        assertTrue(SanctuaryGameplay.supported(world));
        assertTrue(world.session().healthy);
        // A server whose overworld never loaded through these listeners is not locked.
        assertFalse(SanctuaryGameplay.locked(new MinecraftServer()));
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(world);
        assertFalse(SanctuaryGameplay.locked(world));
        assertNull(ProgressionService.session(world));
    }
}
