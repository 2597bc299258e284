/*
 * Maps real time to a day-cycle phase in which 6000 is solar noon and a full day spans 24000
 * units. It uses sunrise, sunset and solar noon computed from a latitude and longitude. sample
 * caches the computed days for yesterday, today and tomorrow in the zone, finds the segment that
 * holds the instant, and interpolates linearly between fixed anchors: sunrise at SUNRISE, noon at
 * 6000 and sunset at SUNSET. day does the astronomy by itself and needs no instance.
 */
package fr.ixrerix.sanctuary.realtime;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;

public final class SolarTime {

    public enum Polar { NORMAL, DAY, NIGHT }

    public record Day(LocalDate date, Instant noon, Instant sunrise, Instant sunset, Polar polar) {}
    public record Sample(LocalDate date, double phase, float rate, Day day) {}

    /**
     * Sunset phase: the x of the eased curve where its y reaches a quarter, scaled to a day of
     * 24000 and offset from noon.
     */
    public static final double SUNSET = 6000 + 24000 * bezierXAtY(0.25);
    /**
     * Mirrors SUNSET about noon at 6000, so sunrise lies as far before noon as sunset lies after
     * it.
     */
    public static final double SUNRISE = 12000 - SUNSET;
    private final ZoneId zone;
    private final SolarReference region;
    /**
     * The three neighbouring days are rebuilt together only when the local date changes, so the
     * segment tests below never mix dates.
     */
    private Day yesterday;
    private Day today;
    private Day tomorrow;

    public SolarTime(ZoneId zone, SolarReference region) {
        this.zone = zone;
        this.region = region;
    }

    public Sample sample(Instant now) {
        LocalDate date = now.atZone(zone).toLocalDate();
        if (today == null || !today.date.equals(date)) {
            today = day(date, region, zone);
            yesterday = day(date.minusDays(1), region, zone);
            tomorrow = day(date.plusDays(1), region, zone);
        }
        // With no sunrise or sunset, the phase is pinned to noon (6000) or midnight (18000) and
        // the rate is zero.
        if (today.polar != Polar.NORMAL) {
            return new Sample(date, today.polar == Polar.DAY ? 6000 : 18000, 0, today);
        }

        Instant from;
        Instant to;
        double start;
        double end;
        // The first two branches catch instants still inside yesterday's afternoon or already past
        // tomorrow's sunrise. This happens when solar noon is far from civil noon, and their
        // anchors are shifted by a whole day, so yesterday's noon maps to 6000 - 24000.
        if (yesterday.sunset != null && now.isBefore(yesterday.sunset)) {
            from = yesterday.noon; to = yesterday.sunset;
            start = -18000; end = SUNSET - 24000;
        } else if (tomorrow.sunrise != null && !now.isBefore(tomorrow.sunrise)) {
            from = tomorrow.sunrise; to = tomorrow.noon;
            start = SUNRISE + 24000; end = 30000;
        } else if (now.isBefore(today.sunrise)) {
            // If yesterday was polar, it has no sunset, so the night segment shrinks to the minute
            // before sunrise.
            from = yesterday.sunset != null ? yesterday.sunset : today.sunrise.minusSeconds(60);
            to = today.sunrise;
            start = SUNSET - 24000; end = SUNRISE;
        } else if (now.isBefore(today.noon)) {
            from = today.sunrise; to = today.noon; start = SUNRISE; end = 6000;
        } else if (now.isBefore(today.sunset)) {
            from = today.noon; to = today.sunset; start = 6000; end = SUNSET;
        } else {
            from = today.sunset;
            to = tomorrow.sunrise != null ? tomorrow.sunrise : today.sunset.plusSeconds(60);
            start = SUNSET; end = SUNRISE + 24000;
        }

        // At least one millisecond, so a zero-length segment never divides by zero. Example:
        // halfway from today's noon to sunset, the phase is 6000 + (SUNSET - 6000) * 0.5, and the
        // clamp holds the phase at the segment ends.
        double duration = Math.max(1L, to.toEpochMilli() - from.toEpochMilli());
        double elapsed = now.toEpochMilli() - from.toEpochMilli();
        // The rate is phase units per 50 milliseconds across the chosen segment.
        return new Sample(
                date,
                start + (end - start) * Math.clamp(elapsed / duration, 0, 1),
                (float) ((end - start) * 50 / duration),
                today);
    }

    /**
     * Noon is UTC midnight plus 720 minutes, minus 4 minutes per degree of longitude and minus the
     * equation of time. The hour-angle cosine uses a zenith of 90.833 degrees. Below -1 the sun
     * never sets (DAY) and above 1 it never rises (NIGHT). Otherwise sunrise and sunset sit
     * symmetrically around noon, at 4 minutes per degree of hour angle.
     */
    public static Day day(LocalDate date, SolarReference region, ZoneId zone) {
        // Fractional-year approximations of the equation of time (minutes) and the solar declination (radians).
        double gamma = 2 * Math.PI / date.lengthOfYear() * (date.getDayOfYear() - 1);
        double equation = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma)
                - 0.032077 * Math.sin(gamma)
                - 0.014615 * Math.cos(2 * gamma)
                - 0.040849 * Math.sin(2 * gamma));
        double declination = 0.006918 - 0.399912 * Math.cos(gamma)
                + 0.070257 * Math.sin(gamma) - 0.006758 * Math.cos(2 * gamma)
                + 0.000907 * Math.sin(2 * gamma) - 0.002697 * Math.cos(3 * gamma)
                + 0.00148 * Math.sin(3 * gamma);
        // Latitude stops just short of the poles so tan(latitude) stays finite.
        double latitude = Math.toRadians(Math.clamp(region.latitude(), -89.9999, 89.9999));
        double cosine = Math.cos(Math.toRadians(90.833)) / (Math.cos(latitude) * Math.cos(declination))
                - Math.tan(latitude) * Math.tan(declination);
        Instant noon = date.atStartOfDay(ZoneOffset.UTC).toInstant().plusMillis(
                Math.round((720 - 4 * region.longitude() - equation) * 60000));
        // Shift solar noon by whole days so it lands nearest to the civil noon of the date in the zone.
        long civilNoon = date.atTime(12, 0).atZone(zone).toEpochSecond();
        // Example: if the computed instant lands 23 hours before civil noon, the ratio is about
        // 0.96 and rounds to 1, so one day is added.
        noon = noon.plusSeconds(Math.round((civilNoon - noon.getEpochSecond()) / 86400.0) * 86400);
        if (cosine < -1) return new Day(date, noon, null, null, Polar.DAY);
        if (cosine > 1) return new Day(date, noon, null, null, Polar.NIGHT);
        long halfDay = Math.round(Math.toDegrees(Math.acos(cosine)) * 4 * 60000);
        return new Day(date, noon, noon.minusMillis(halfDay), noon.plusMillis(halfDay), Polar.NORMAL);
    }

    /**
     * One coordinate of a cubic Bézier with end points 0 and 1 and inner control points a and b,
     * for t from 0 to 1.
     */
    private static double bezier(double t, double a, double b) {
        return 3 * (1 - t) * (1 - t) * t * a + 3 * (1 - t) * t * t * b + t * t * t;
    }

    // Finds the curve parameter for the given y by bisection and returns the matching x.
    private static double bezierXAtY(double y) {
        double low = 0;
        double high = 1;
        for (int i = 0; i < 60; i++) {
            double t = (low + high) / 2;
            // The y curve uses controls 0.241 and 0.759, while the returned x uses 0.362 and 0.638
            // at the same parameter. Bisection assumes y rises with t, and 60 halvings narrow the
            // interval past double precision.
            if (bezier(t, 0.241, 0.759) < y) low = t;
            else high = t;
        }
        return bezier((low + high) / 2, 0.362, 0.638);
    }
}
