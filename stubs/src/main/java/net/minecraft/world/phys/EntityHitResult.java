// Stand-in for Minecraft's EntityHitResult: only what Sanctuary calls.
package net.minecraft.world.phys;

/**
 * Type is MISS and location null here; Minecraft gives ENTITY and the entity's position.
 */
public class EntityHitResult extends net.minecraft.world.phys.HitResult {
    private final net.minecraft.world.entity.Entity entity;

    public net.minecraft.world.entity.Entity getEntity() {
        return entity;
    }

    public EntityHitResult(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
    }
}
