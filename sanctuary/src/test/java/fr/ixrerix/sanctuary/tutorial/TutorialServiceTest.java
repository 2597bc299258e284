/*
 * Feeds statistic changes into TutorialService.statChanged and inventory payloads through the
 * fixture. It then checks which steps TutorialProgress marks done, and that each step pays the
 * session's xpPerStep exactly once. The progress JSON is mirrored into the RECORD attachment, and
 * the last State payload shows the completed steps. Opening the inventory pays nothing to a
 * creative inhabitant or to a player outside progression.
 */
package fr.ixrerix.sanctuary.tutorial;

import static fr.ixrerix.sanctuary.progression.SanctuaryWorld.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.ixrerix.sanctuary.progression.SanctuaryWorld;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tutorial steps pay XP once each; the game reports walking through statChanged (TutorialStatMixin). */
class TutorialServiceTest {
    @Test
    void walkingAndLookingAroundCompletesMovementOnce(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        int reward = world.session().tutorialConfig.xpPerStep();
        ServerPlayer ana = world.inhabitant("Ana", false, TutorialPayloads.State.TYPE);
        var walk = Stats.CUSTOM.get(Stats.WALK_ONE_CM);
        // Walking 250 cm alone does not finish movement.
        TutorialService.statChanged(ana, walk, 250);
        assertFalse(TutorialService.progress(ana).done("movement"));
        // A turn of twenty degrees of yaw plus a zero-length walk report still leave the step
        // open; the sprint report after them completes it.
        ana.setYRot(ana.getYRot() + 20);
        TutorialService.statChanged(ana, walk, 0);
        assertFalse(TutorialService.progress(ana).done("movement"));
        TutorialService.statChanged(ana, Stats.CUSTOM.get(Stats.SPRINT_ONE_CM), 1);
        assertTrue(TutorialService.progress(ana).done("movement"));
        // Exactly one step's reward has been paid.
        assertEquals(reward, ana.totalExperience);
        assertEquals(TutorialService.progress(ana).json(), ana.getAttached(TutorialService.RECORD));
        assertEquals(new TutorialPayloads.State(1, true), sent(ana, TutorialPayloads.State.class).getLast());
        // More walking after completion pays nothing more.
        TutorialService.statChanged(ana, walk, 500);
        assertEquals(reward, ana.totalExperience);
        // Breaking a block that is no log is no tree punched.
        TutorialService.statChanged(ana, Stats.BLOCK_MINED.get(Blocks.STONE), 1);
        assertFalse(TutorialService.progress(ana).done("punch_tree"));
    }

    @Test
    void openingTheInventoryPaysSurvivalInhabitantsOnly(@TempDir Path dir) {
        SanctuaryWorld world = new SanctuaryWorld(dir, true);
        int reward = world.session().tutorialConfig.xpPerStep();
        ServerPlayer ana = world.inhabitant("Ana", false, TutorialPayloads.State.TYPE);
        world.receive(ana, new TutorialPayloads.InventoryOpened());
        assertEquals(reward, ana.totalExperience);
        // The mask is a single bit at the index of open_inventory in STEPS, so index 3 would give
        // 8.
        assertEquals(1 << TutorialProgress.STEPS.indexOf("open_inventory"), sent(ana, TutorialPayloads.State.class).getLast().completedMask());
        world.receive(ana, new TutorialPayloads.InventoryOpened());
        assertEquals(reward, ana.totalExperience);
        ServerPlayer builder = world.inhabitant("Bob", false);
        // Switched to creative, this inhabitant gets nothing for the same payload.
        builder.gameMode.changeGameModeForPlayer(GameType.CREATIVE);
        world.receive(builder, new TutorialPayloads.InventoryOpened());
        ServerPlayer stranger = world.player("Cy", false);
        world.receive(stranger, new TutorialPayloads.InventoryOpened());
        // The sum is zero, so neither the creative inhabitant nor the outsider was paid.
        assertEquals(0, builder.totalExperience + stranger.totalExperience);
    }
}
