// Stand-in for Minecraft's SectionRenderDispatcher: only what Sanctuary calls.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    /** One render section of the level. */
    public static class RenderSection {
        private final long node;
        private final net.minecraft.core.BlockPos origin;
        public RenderSection(long node, net.minecraft.core.BlockPos origin) { this.node = node; this.origin = origin; }
        public long getSectionNode() { return node; }
        public net.minecraft.core.BlockPos getRenderOrigin() { return origin; }
    }
}
