// Stand-in for the host's PartDefinition: only what Sanctuary calls.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose pose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();
    PartDefinition(CubeListBuilder cubes, PartPose pose) { this.cubes = cubes; this.pose = pose; }
    /**
     * Replacing a child drops its old children; Minecraft carries them over to the new one.
     */
    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) { PartDefinition child = new PartDefinition(cubes, pose); children.put(name, child); return child; }
    /** Builds the part tree: every box becomes a cube, every child a child part, posed as defined. */
    public ModelPart bake(int textureWidth, int textureHeight) {
        // Texture size and offsets go unused here; Minecraft maps each cube's UVs with them.
        java.util.List<ModelPart.Cube> list = new java.util.ArrayList<>();
        for (CubeListBuilder.Box box : cubes.boxes()) list.add(new ModelPart.Cube(box.x(), box.y(), box.z(), box.x() + box.width(), box.y() + box.height(), box.z() + box.depth()));
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake(textureWidth, textureHeight)));
        ModelPart part = new ModelPart(list, baked);
        part.setPos(pose.x(), pose.y(), pose.z());
        part.setRotation(pose.xRot(), pose.yRot(), pose.zRot());
        return part;
    }
}
