/*
 * Sends posture requests through the registered payload receiver and reads the resulting posture,
 * both for plain requests and for a request made in the air after a jump.
 */
package fr.ixrerix.sanctuary.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lying down with the posture key, and the dive: a sprint jump ended lying in the air lands lying. */
class LyingServiceTest {
    @Test
    void postureRequestsFollowGroundAndAptitudes(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        // A request carries a posture, then a revision; posture 1 is granted to a grounded
        // inhabitant who has bought nothing.
        world.receive(ana, new LyingService.Request(1, 0));
        assertEquals(1, LyingService.posture(ana));
        // Resting on the back needs the resting aptitude; a stale revision is ignored.
        world.receive(ana, new LyingService.Request(2, 0));
        assertEquals(1, LyingService.posture(ana));
        world.receive(ana, new LyingService.Request(0, 7));
        assertEquals(1, LyingService.posture(ana));
        world.receive(ana, new LyingService.Request(0, 0));
        assertEquals(0, LyingService.posture(ana));
    }

    @Test
    void diveAfterASprintJumpLandsLyingOtherwiseStanding(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        ServerPlayer ana = world.inhabitant("Ana", false);
        for (boolean sprinting : new boolean[] {true, false}) {
            ana.setOnGround(true);
            ana.setSprinting(sprinting);
            DiveService.jumped(ana);
            // Leaving the ground after the jump makes the lying request below come out as posture
            // 3 instead of 1.
            ana.setOnGround(false);
            world.receive(ana, new LyingService.Request(1, 0));
            assertEquals(3, LyingService.posture(ana));
            ana.setOnGround(true);
            // Only LyingService's end-tick listeners run; on landing, posture 3 becomes 1 after a
            // sprint jump and 0 otherwise.
            world.tick(LyingService.class);
            assertEquals(sprinting ? 1 : 0, LyingService.posture(ana));
            // Stands the player back up so the second pass starts again from posture 0.
            world.receive(ana, new LyingService.Request(0, 0));
        }
    }
}
