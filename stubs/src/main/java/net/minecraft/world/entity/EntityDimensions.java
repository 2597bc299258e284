// Stand-in for Minecraft's EntityDimensions: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EntityDimensions {
    /**
     * Unlike Minecraft's EntityDimensions record, this keeps no attachment points, only width,
     * height, eye height and the fixed flag.
     */
    private final float width, height, eyeHeight;
    private final boolean fixed;

    public EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
        this.width = width; this.height = height; this.eyeHeight = eyeHeight; this.fixed = fixed;
    }
    public static EntityDimensions scalable(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, false); }
    public static EntityDimensions fixed(float width, float height) { return new EntityDimensions(width, height, height * 0.85F, true); }
    public float width() { return width; }
    public float height() { return height; }
    public float eyeHeight() { return eyeHeight; }
    public EntityDimensions withEyeHeight(float eyeHeight) { return new EntityDimensions(width, height, eyeHeight, fixed); }
    public net.minecraft.world.phys.AABB makeBoundingBox(net.minecraft.world.phys.Vec3 at) { return makeBoundingBox(at.x, at.y, at.z); }
    public net.minecraft.world.phys.AABB makeBoundingBox(double x, double y, double z) { double w = width / 2.0; return new net.minecraft.world.phys.AABB(x - w, y, z - w, x + w, y + height, z + w); }
}
