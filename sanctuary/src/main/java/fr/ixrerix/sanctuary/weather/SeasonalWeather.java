/*
 * Finds the astronomical season from an approximate apparent solar longitude and draws a
 * season-weighted daily weather kind. forecast labels the day by its last second and multiplies
 * the configured percentages by per-season biases. It then picks a kind by weighted random and, in
 * winter, swaps rain and showers for their snow forms.
 */
package fr.ixrerix.sanctuary.weather;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;
import java.util.SplittableRandom;

/** Astronomical season selection and season-weighted daily weather forecasts. */
public final class SeasonalWeather {
    public enum Season {
        SPRING, SUMMER, AUTUMN, WINTER;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private SeasonalWeather() {
    }

    /** Picks the season from an approximation of the sun's apparent ecliptic longitude. */
    public static Season at(Instant instant, boolean southern) {
        // Julian centuries since J2000: epoch days plus the Julian date of the Unix epoch, minus
        // the J2000 Julian date, divided by 36525.
        double centuries = (instant.getEpochSecond() / 86400.0 + 2_440_587.5 - 2_451_545.0) / 36_525.0;
        double longitude = 280.46646 + centuries * (36_000.76983 + 0.0003032 * centuries);
        double anomaly = Math.toRadians(357.52911 + centuries * (35_999.05029 - 0.0001537 * centuries));
        double center = Math.sin(anomaly) * (1.914602 - centuries * (0.004817 + 0.000014 * centuries))
                + Math.sin(2 * anomaly) * (0.019993 - 0.000101 * centuries)
                + Math.sin(3 * anomaly) * 0.000289;
        double trueLongitude = longitude + center;
        double omega = 125.04 - 1934.136 * centuries;
        double apparent = trueLongitude - 0.00569 - 0.00478 * Math.sin(Math.toRadians(omega));
        // The longitude is normalized into 0..360 and split into quarters. Quarter 0 (0..90) maps
        // to spring in the north, and the southern hemisphere shifts by two, so it becomes autumn.
        int northernQuarter = (int) Math.floor(((apparent % 360.0) + 360.0) % 360.0 / 90.0);
        return Season.values()[(northernQuarter + (southern ? 2 : 0)) % 4];
    }

    /** Labels a local day by its final second. */
    public static Season day(LocalDate date, ZoneId zone, boolean southern) {
        // Using the final second means a day on which the season changes is labelled with the new
        // season.
        return at(date.plusDays(1).atStartOfDay(zone).toInstant().minusSeconds(1), southern);
    }

    public static DailyWeather.Kind forecast(long seed, LocalDate date, ZoneId zone, boolean southern, WeatherConfig config) {
        Season season = day(date, zone, southern);
        double[] biases = switch (season) {
            // Clear, overcast, fog, showers, rain, thunder.
            case SPRING -> new double[]{1.0, 0.8, 1.0, 1.4, 1.2, 1.0};
            case SUMMER -> new double[]{1.7, 0.0, 0.15, 0.35, 0.25, 0.7};
            case AUTUMN -> new double[]{0.6, 1.25, 1.5, 2.0, 3.0, 0.7};
            case WINTER -> new double[]{0.7, 1.0, 1.2, 1.8, 2.5, 0.3};
        };
        // The order must match the first six Kind constants, from clear to thunder. Clear receives
        // whatever remains of 100.
        double[] weights = {
                100 - config.overcastPercent() - config.fogPercent() - config.showersPercent()
                        - config.rainPercent() - config.thunderPercent(),
                config.overcastPercent(), config.fogPercent(), config.showersPercent(),
                config.rainPercent(), config.thunderPercent()
        };
        double total = 0;
        for (int index = 0; index < weights.length; index++) {
            // Each weight is scaled in place by its bias while the total is summed.
            total += weights[index] *= biases[index];
        }
        // An all-zero total would make nextDouble fail, so clear is returned directly.
        if (total == 0) {
            return DailyWeather.Kind.CLEAR;
        }
        // The salt differs from the one in DailyWeather.at, so the two draws for one date are
        // independent.
        double point = new SplittableRandom(seed ^ date.toEpochDay() * 0x9E3779B97F4A7C15L ^ 0x53414E4354575832L)
                .nextDouble(total);
        int selected = 0;
        // Weights are subtracted until the point falls inside one. With weights {50, 10, ...} and
        // a point of 55, index 1 is chosen, and the last index takes any leftover.
        while (selected < weights.length - 1 && point >= weights[selected]) {
            point -= weights[selected];
            selected++;
        }
        // Relies on Kind's declaration order matching the weight order.
        DailyWeather.Kind kind = DailyWeather.Kind.values()[selected];
        if (season == Season.WINTER) {
            kind = switch (kind) {
                case RAIN -> DailyWeather.Kind.SNOW;
                case SHOWERS -> DailyWeather.Kind.SNOW_SHOWERS;
                default -> kind;
            };
        }
        return kind;
    }
}
