/*
 * Picks a day's weather kind from a seed and a date using cumulative percentage bands, and decides
 * whether a showers day is raining at a given moment. Both seed SplittableRandom by mixing the
 * seed with the epoch day, so the same inputs always give the same answer.
 */
package fr.ixrerix.sanctuary.weather;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.SplittableRandom;

/** Deterministic daily weather lottery. */
public final class DailyWeather {
    /** Weather category chosen once for a calendar day. */
    public enum Kind {
        CLEAR,
        OVERCAST,
        FOG,
        SHOWERS,
        RAIN,
        THUNDER,
        SNOW,
        SNOW_SHOWERS;

        /**
         * Showers kinds return false here; raining(Kind, long, ZonedDateTime) resolves them per
         * moment.
         */
        public boolean raining() {
            return this == RAIN || this == THUNDER || this == SNOW;
        }

        public boolean snow() {
            return this == SNOW || this == SNOW_SHOWERS;
        }

        public boolean thundering() {
            return this == THUNDER;
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        public float gray() {
            return switch (this) {
                case OVERCAST, SHOWERS, SNOW_SHOWERS -> 0.85F;
                case FOG -> 0.65F;
                default -> 0.0F;
            };
        }
    }

    private DailyWeather() {
    }

    /** Draw percentages in order: thunder, rain, showers, fog, overcast, and finally clear remainder. */
    public static Kind at(long seed, LocalDate date, WeatherConfig config) {
        // The date is spread by a multiplier and XORed with a fixed salt before seeding.
        long mixed = seed ^ (date.toEpochDay() * 0x9E3779B97F4A7C15L) ^ 0x53414E4354575831L;
        // Draw in hundredths of a percent.
        int roll = new SplittableRandom(mixed).nextInt(10_000);
        // Bands stack in order. With thunder at 5 and rain at 10, rolls 0..499 give thunder and
        // 500..1499 give rain. Rolls above the summed bands fall to clear, and snow kinds are
        // never returned.
        int boundary = config.thunderPercent() * 100;
        if (roll < boundary) {
            return Kind.THUNDER;
        }
        boundary += config.rainPercent() * 100;
        if (roll < boundary) {
            return Kind.RAIN;
        }
        boundary += config.showersPercent() * 100;
        if (roll < boundary) {
            return Kind.SHOWERS;
        }
        boundary += config.fogPercent() * 100;
        if (roll < boundary) {
            return Kind.FOG;
        }
        boundary += config.overcastPercent() * 100;
        return roll < boundary ? Kind.OVERCAST : Kind.CLEAR;
    }

    /** Deterministically places one continuous shower inside each three-hour slot of a showers day. */
    public static boolean raining(Kind kind, long seed, ZonedDateTime now) {
        if (kind != Kind.SHOWERS && kind != Kind.SNOW_SHOWERS) {
            return kind.raining();
        }
        // Seconds elapsed since local midnight in the time's own zone.
        long elapsed = Duration.between(now.toLocalDate().atStartOfDay(now.getZone()).toInstant(), now.toInstant()).getSeconds();
        // The day splits into three-hour slots, so 04:30 is slot 1 at 5400 seconds into it.
        long slot = Math.floorDiv(elapsed, 3 * 60 * 60);
        long slotElapsed = Math.floorMod(elapsed, 3 * 60 * 60);
        long mixed = seed ^ (now.toLocalDate().toEpochDay() * 0x9E3779B97F4A7C15L)
                ^ (slot * 0xD1B54A32D192ED03L);
        SplittableRandom random = new SplittableRandom(mixed);
        // A shower lasts 35 to 75 minutes and its start is drawn so it ends inside the slot. For
        // example, 3600 seconds allows a start of 0..7200.
        int duration = random.nextInt(35 * 60, 75 * 60 + 1);
        int start = random.nextInt(3 * 60 * 60 - duration + 1);
        return slotElapsed >= start && slotElapsed < start + duration;
    }
}
