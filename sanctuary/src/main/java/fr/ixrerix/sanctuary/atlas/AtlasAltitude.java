/*
 * Fixed altitude levels the atlas may display, with a membership check and one-step movement
 * between neighbouring levels.
 */
package fr.ixrerix.sanctuary.atlas;

import java.util.List;

public final class AtlasAltitude {
    public static final int SURFACE = 640;
    public static final List<Integer> LEVELS = List.of(0, 140, 280, 420, 560, 640);

    private AtlasAltitude() {}

    public static int validate(int altitude) {
        if (!LEVELS.contains(altitude)) throw new IllegalArgumentException("Atlas altitude");
        return altitude;
    }

    public static int step(int altitude, int direction) {
        int index = LEVELS.indexOf(validate(altitude));
        // Only the sign of direction counts, and the index is clamped, so stepping up from 640 or
        // down from 0 returns the same level.
        return LEVELS.get(Math.clamp(index + Integer.signum(direction), 0, LEVELS.size() - 1));
    }
}
