// Stand-in for Minecraft's RenderPipelines: only what Sanctuary calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import net.minecraft.resources.Identifier;

public class RenderPipelines {
    /** Every pipeline registered, in order. */
    public static final List<RenderPipeline> REGISTERED = new ArrayList<>();
    public static RenderPipeline register(RenderPipeline pipeline) { REGISTERED.add(pipeline); return pipeline; }
    private static RenderPipeline vanilla(String name) { return register(RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/" + name)).build()); }
    /**
     * This stub sets only a location on each of these few pipelines, unlike Minecraft, which
     * registers many more, each with shaders and vertex formats.
     */
    public static final RenderPipeline GUI_TEXTURED = vanilla("gui_textured");
    public static final RenderPipeline GUI_OPAQUE_TEXTURED_BACKGROUND = vanilla("gui_opaque_textured_background");
    public static final RenderPipeline GUI = vanilla("gui");
    public static final RenderPipeline CLOUDS = vanilla("clouds");
    public static final RenderPipeline FLAT_CLOUDS = vanilla("flat_clouds");
    public static final RenderPipeline STARS = vanilla("stars");
    public static final net.minecraft.client.renderer.oit.OitPipeline OIT_CLOUDS = new net.minecraft.client.renderer.oit.OitPipeline(CLOUDS);
    public static final net.minecraft.client.renderer.oit.OitPipeline OIT_FLAT_CLOUDS = new net.minecraft.client.renderer.oit.OitPipeline(FLAT_CLOUDS);
}
