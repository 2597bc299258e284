package fr.ixrerix.sanctuary.worldgen.heritage;

import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;

/** Draws heritage geometry for generations 21 to 24, which keep the generation-20 drawing. */
public final class HeritageRenderer21 {
    private HeritageRenderer21() {}

    /**
     * This only delegates, so any change to HeritageRenderer20 also changes what generations 21 to
     * 24 draw.
     */
    public static void render(HeritagePlan19.Site site, LostCityRenderer.BlockWriter out) {
        HeritageRenderer20.render(site, out);
    }

    public static void renderSegment(HeritagePlan19.Segment segment, LostCityRenderer.BlockWriter out) {
        HeritageRenderer20.renderSegment(segment, out);
    }
}
