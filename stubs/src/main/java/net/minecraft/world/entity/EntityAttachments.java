// Stand-in for Minecraft's EntityAttachments: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EntityAttachments {
    /**
     * Always null here; Minecraft gives the point when the index exists.
     */
    public net.minecraft.world.phys.Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        return null;
    }
}
