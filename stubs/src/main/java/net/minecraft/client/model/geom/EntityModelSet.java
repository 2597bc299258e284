// Stand-in for the host's EntityModelSet: only what Sanctuary calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    /**
     * Always an empty part here, unlike Minecraft, which bakes the registered layer.
     */
    public ModelPart bakeLayer(ModelLayerLocation layer) { return new ModelPart(java.util.List.of(), java.util.Map.of()); }
}
