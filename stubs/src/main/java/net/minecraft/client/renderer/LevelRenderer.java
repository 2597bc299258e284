// Stand-in for the host's LevelRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer;

import java.util.List;

public class LevelRenderer {
    /**
     * Does nothing here; Minecraft rebuilds every render section.
     */
    public void allChanged() { }
    public List<net.minecraft.client.renderer.chunk.SectionRenderDispatcher.RenderSection> visibleSections() { return List.of(); }
}
