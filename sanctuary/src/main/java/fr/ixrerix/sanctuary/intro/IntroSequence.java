/*
 * Timing curves and spiral geometry for an intro animation, all in seconds. A UUID becomes 32
 * letter glyphs, which are revealed one after another from 2 s to about 22.06 s. The glyphs then
 * spiral inward from 22.2 s, and everything fades and turns white before 29.5 s. Each curve passes
 * through smooth, so it stays within 0..1 and callers can multiply curves together.
 */
package fr.ixrerix.sanctuary.intro;

import java.util.UUID;

public final class IntroSequence {
    public static final int GLYPHS = 32;
    public static final double SPIRAL = 22.2;
    public static final double PORTAL_REVEAL = 23.5;
    public static final double PORTAL = 26.8;
    public static final double DURATION = 29.5;

    private IntroSequence() {
    }

    /**
     * Maps each of the 32 hex digits of the dashless UUID text to one letter, digit 0 giving 'a'
     * and 15 giving 'p', so the result has GLYPHS characters.
     */
    public static String encode(UUID identity) {
        String hexadecimal = identity.toString().replace("-", "");
        StringBuilder result = new StringBuilder(GLYPHS);

        for (int index = 0; index < hexadecimal.length(); index++) {
            result.append((char) ('a' + Character.digit(hexadecimal.charAt(index), 16)));
        }

        return result.toString();
    }

    /**
     * Gaps between reveals shrink geometrically, plus 0.13 s per glyph: index 0 gives 2.0 s, index
     * 1 gives 2.0 + 1.3 + 0.13 = 3.43 s, and index 32 gives about 22.06 s. Index 32 is accepted so
     * that glyphDuration works for the last glyph, 31.
     */
    public static double revealAt(int index) {
        if (index < 0 || index > GLYPHS) {
            throw new IllegalArgumentException("Glyph index");
        }

        return 2.0 + 1.3 * (1.0 - Math.pow(0.925, index)) / 0.075 + index * 0.13;
    }

    public static double glyphDuration(int index) {
        return revealAt(index + 1) - revealAt(index);
    }

    public static double smooth(double value) {
        double clamped = Math.clamp(value, 0.0, 1.0);
        return clamped * clamped * (3.0 - 2.0 * clamped);
    }

    /**
     * Rises from 0 at 0.9 s to 1 at 26.8 s, the PORTAL time.
     */
    public static double crescendo(double seconds) {
        return smooth((seconds - 0.9) / 25.9);
    }

    /**
     * Stays 1 until 27.0 s and reaches 0 at 29.5 s, the DURATION.
     */
    public static double fade(double seconds) {
        return 1.0 - smooth((seconds - 27.0) / 2.5);
    }

    public static double white(double seconds) {
        return smooth((seconds - 28.6) / 0.9);
    }

    /**
     * Starts are staggered by 0.12 s per glyph and each spiral lasts 3.2 s, so glyph 31 starts at
     * 25.92 s. The result is not clamped.
     */
    public static double spiralProgress(int index, double seconds) {
        double start = SPIRAL + index * 0.12;
        return (seconds - start) / 3.2;
    }

    public record SpiralPoint(double x, double y, double radius) {
    }

    /**
     * Base angles step by π/16, spreading 32 glyphs around the circle, and progress 0 to 1 adds
     * 2.6 turns while the radius falls from 1 to 0; negative progress gives a radius above 1.
     */
    public static SpiralPoint spiralPoint(int index, double progress) {
        double radius = Math.pow(Math.max(0.0, 1.0 - progress), 1.12);
        double angle = index * Math.PI / (GLYPHS / 2.0) + progress * Math.PI * 5.2;
        return new SpiralPoint(Math.cos(angle) * radius, Math.sin(angle) * radius, radius);
    }

    /**
     * lifecycle is 0 at this glyph's reveal and 1 at the next; the glyph fades in over the first
     * 0.22 and out from 0.64 to 1.28, overlapping its successor. Index must be 0..31.
     */
    public static double opacity(int index, double seconds) {
        double lifecycle = (seconds - revealAt(index)) / glyphDuration(index);
        double birth = smooth(lifecycle / 0.22);
        double decay = 1.0 - smooth((lifecycle - 0.64) / 0.64);
        double visibility = 0.16 + 0.84 * crescendo(seconds);
        double dissolution = 1.0 - smooth((seconds - SPIRAL) / 0.45);
        return birth * decay * visibility * dissolution;
    }
}
