/*
 * Checks the pure sizing and fading rules of two per-frame shader passes without rendering
 * anything. It covers the PixelShadows map size and the section anchor of its origin, and the
 * Sunshafts haze density as a function of the fog end distance.
 */
package fr.ixrerix.sanctuary.client.shader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The pure rules the per-frame shader passes size and fade their work by. */
class ShaderPassesTest {
    @Test
    void shadowMapGrowsByDoublingToCoverTheDistanceAndAnchorsOnSections() {
        // In the first case, 16 blocks at 8 pixels needs far less than the 512 floor. In the
        // second, 96 blocks at 4 pixels passes 512, so the size doubles to 1024. In the third, 128
        // blocks at 16 pixels needs more than the 4096 cap, so it stops there.
        assertEquals(List.of(512, 1024, 4096),
                List.of(PixelShadows.mapSize(16, 8), PixelShadows.mapSize(96, 4), PixelShadows.mapSize(128, 16)),
                "at least 512, the diameter plus padding at the chosen pixels per block, at most 4096");
        // Sections are 16 blocks wide. 23.9 rounds to 16, while 24.0 sits exactly halfway and
        // rounds up to 32. Likewise -8.1 goes to -16 and -8.0 goes to 0.
        assertEquals(List.of(16.0, 32.0, -16.0, 0.0),
                List.of(PixelShadows.anchor(23.9), PixelShadows.anchor(24.0), PixelShadows.anchor(-8.1), PixelShadows.anchor(-8.0)),
                "the origin moves in whole sections, rounding to the nearest one");
    }

    @Test
    void sunshaftHazeFollowsTheFogEnd() {
        // The haze runs linearly between 192 and 80, so 136, halfway between them, gives 0.5. Both
        // 80 and 0 give full haze.
        assertEquals(List.of(0F, 0.5F, 1F, 1F, 0F),
                List.of(Sunshafts.fogDensity(192F), Sunshafts.fogDensity(136F), Sunshafts.fogDensity(80F), Sunshafts.fogDensity(0F),
                        Sunshafts.fogDensity(Float.POSITIVE_INFINITY)),
                "clear past 192 blocks, full haze at 80 or less, no fog when the distance is not finite");
    }
}
