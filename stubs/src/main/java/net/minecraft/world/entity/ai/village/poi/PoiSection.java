// Stand-in for Minecraft's PoiSection: only what Sanctuary calls.
package net.minecraft.world.entity.ai.village.poi;

public class PoiSection {

    public java.util.stream.Stream<?> getRecords(java.util.function.Predicate<Object> type, PoiManager.Occupancy occupancy) {
        // Always empty here, unlike the real section, which streams its matching records.
        return java.util.stream.Stream.empty();
    }
}
