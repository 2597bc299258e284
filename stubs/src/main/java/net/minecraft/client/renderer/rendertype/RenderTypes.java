// Stand-in for Minecraft's RenderTypes: only what Sanctuary calls.
package net.minecraft.client.renderer.rendertype;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class RenderTypes {
    private static final Map<String, RenderType> TYPES = new HashMap<>();
    /** One shared instance per kind and texture, so callers can compare render types by identity. */
    private static RenderType of(String kind, Identifier texture) { return TYPES.computeIfAbsent(kind + ":" + texture, RenderType::new); }
    public static RenderType entitySolid(Identifier texture) { return of("entity_solid", texture); }
    public static RenderType entityCutoutNoCull(Identifier texture) { return of("entity_cutout_no_cull", texture); }
    public static RenderType entityTranslucent(Identifier texture) { return of("entity_translucent", texture); }
    public static RenderType entityTranslucentEmissive(Identifier texture) { return of("entity_translucent_emissive", texture); }
    public static RenderType eyes(Identifier texture) { return of("eyes", texture); }
    public static RenderType breezeEyes(Identifier texture) { return of("breeze_eyes", texture); }
    public static RenderType waterMask() { return of("water_mask", null); }
}
