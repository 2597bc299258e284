// Stand-in for Minecraft's EntityReference: only what Sanctuary calls (a reference kept by UUID).
package net.minecraft.world.entity;

import java.util.UUID;

public final class EntityReference<T extends Entity> {
    private final UUID uuid;

    public EntityReference(T entity) { this.uuid = entity.getUUID(); }
    public EntityReference(UUID uuid) { this.uuid = uuid; }
    public boolean matches(Entity entity) { return entity != null && uuid.equals(entity.getUUID()); }
}
