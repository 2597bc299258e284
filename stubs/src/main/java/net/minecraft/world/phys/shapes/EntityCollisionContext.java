// Stand-in for Minecraft's EntityCollisionContext: only what Sanctuary calls.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements net.minecraft.world.phys.shapes.CollisionContext {
    private net.minecraft.world.entity.Entity entity;

    public net.minecraft.world.entity.Entity getEntity() {
        return entity;
    }
}
