package fr.ixrerix.sanctuary.client;

import fr.ixrerix.sanctuary.intro.IntroSequence;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.LevelLoadingScreen;

/** A white veil that covers the arrival and fades out once the player is in the world. */
public final class IntroSpawnFlash {
    /**
     * Global state shared across screens, so only one flash exists at a time.
     */
    private static boolean active;
    private static long started;
    /**
     * A value of -1 means the player has not arrived yet, so the veil stays fully opaque.
     */
    private static long revealed = -1;

    private IntroSpawnFlash() {
    }

    public static void begin() {
        active = true;
        started = System.nanoTime();
        revealed = -1;
    }

    public static void clear() {
        active = false;
        revealed = -1;
    }

    public static boolean active() {
        return active;
    }

    /**
     * Draws the white veil in a new stratum; it stays opaque until the player
     * has arrived, then fades out.
     */
    public static void extract(Minecraft client, GuiGraphicsExtractor graphics) {
        if (!active) {
            return;
        }
        final long now = System.nanoTime();
        // Give up on disconnect or after sixty seconds.
        if (client.gui.screen() instanceof DisconnectedScreen || now - started > 60_000_000_000L) {
            clear();
            return;
        }
        // Arrival requires a player, a level and no open screen.
        final boolean arrived = client.player != null && client.level != null && client.gui.screen() == null;
        // The reveal time is recorded only once; later frames fade from that moment.
        if (arrived && revealed < 0) {
            revealed = now;
        }
        // Any screen other than the intro or the level loading screen ends the flash.
        if (client.gui.screen() != null && !(client.gui.screen() instanceof IntroScreen)
                && !(client.gui.screen() instanceof LevelLoadingScreen)) {
            clear();
            return;
        }
        // The fade lasts 1.2 s; at 0.6 s after arrival, flash is 1 minus smooth(0.5).
        final double flash = revealed < 0 ? 1 : 1 - IntroSequence.smooth((now - revealed) / 1_200_000_000.0);
        if (flash <= 0) {
            clear();
            return;
        }
        // A new stratum is used so that the veil covers everything drawn before it.
        graphics.nextStratum();
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), (int) (255 * flash) << 24 | 0xffffff);
    }
}
