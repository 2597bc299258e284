package fr.ixrerix.sanctuary.realtime;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

/**
 * The place whose sun drives the clock: a latitude (north positive) and a longitude (east
 * positive), in degrees.
 */
public record SolarReference(double latitude, double longitude) {
    /** Zone prefixes that lie south of the equator; every other zone counts as northern. */
    private static final List<String> SOUTHERN = List.of("Australia/", "Antarctica/", "Pacific/Auckland",
            "Pacific/Chatham", "Pacific/Fiji", "Pacific/Noumea", "Pacific/Tahiti", "Pacific/Tongatapu",
            "America/Argentina/", "America/Buenos_Aires", "America/Santiago", "America/Punta_Arenas",
            "America/Sao_Paulo", "America/Montevideo", "America/Asuncion", "America/La_Paz", "America/Lima",
            "Africa/Johannesburg", "Africa/Maputo", "Africa/Harare", "Africa/Windhoek", "Africa/Lusaka",
            "Africa/Gaborone", "Africa/Maseru", "Africa/Mbabane", "Africa/Luanda", "Indian/Mauritius",
            "Indian/Reunion", "Indian/Antananarivo", "Atlantic/South_Georgia");

    /**
     * An approximate place for a time zone: the longitude follows the zone's standard offset (15
     * degrees an hour) and the latitude is a temperate 45 degrees north, or 35 degrees south for a
     * southern zone.
     */
    public static SolarReference of(ZoneId zone) {
        // The standard offset leaves out daylight saving, so the longitude does not move in
        // summer. Example: UTC+1 gives 15 degrees east and UTC-5 gives 75 degrees west.
        double hours = zone.getRules().getStandardOffset(Instant.now()).getTotalSeconds() / 3600.0;
        // Offsets beyond 12 hours would pass 180 degrees. For example, UTC+14 gives 210, which is
        // clamped to 180.
        double longitude = Math.clamp(hours * 15, -180, 180);
        String id = zone.getId();
        // This is a prefix match, so "Australia/" covers every Australian zone. An exact id also
        // matches longer ids that start with it.
        boolean southern = SOUTHERN.stream().anyMatch(id::startsWith);
        return new SolarReference(southern ? -35 : 45, longitude);
    }

    public boolean southern() {
        // True only for zones matched by SOUTHERN, because those are the only ones given a
        // negative latitude.
        return latitude < 0;
    }
}
