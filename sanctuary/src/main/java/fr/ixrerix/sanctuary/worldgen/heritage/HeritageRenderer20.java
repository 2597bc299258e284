package fr.ixrerix.sanctuary.worldgen.heritage;

import fr.ixrerix.sanctuary.worldgen.city.LostCityRenderer;
import fr.ixrerix.sanctuary.worldgen.detail.ConnectedBlocks20;

/**
 * Draws generation-20 heritage geometry: the generation-19 layout with glass panes, written
 * through a ConnectedBlocks20 buffer so panes, bars and stairs join their neighbours.
 */
public final class HeritageRenderer20 {
    private HeritageRenderer20() {}

    public static void render(HeritagePlan19.Site site, LostCityRenderer.BlockWriter out) {
        // flush must run after the whole painter has finished.
        ConnectedBlocks20.Buffer buffer = ConnectedBlocks20.buffer(out);
        new HeritageRenderer19.Painter(site, buffer, true).site();
        buffer.flush();
    }

    public static void renderSegment(HeritagePlan19.Segment segment, LostCityRenderer.BlockWriter out) {
        // Each call makes a fresh buffer, so nothing buffered for one site or segment carries into
        // the next. Blocks reach out only when flush runs, after all drawing.
        ConnectedBlocks20.Buffer buffer = ConnectedBlocks20.buffer(out);
        HeritageRenderer19.renderSegment(segment, buffer);
        buffer.flush();
    }
}
