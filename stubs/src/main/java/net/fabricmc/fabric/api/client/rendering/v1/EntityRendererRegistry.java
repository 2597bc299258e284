// Stand-in for Fabric's EntityRendererRegistry: only what Sanctuary calls.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public final class EntityRendererRegistry {
    /** Every entity type that got a renderer, in registration order. */
    public static final Map<EntityType<?>, EntityRendererProvider<?>> REGISTERED = new LinkedHashMap<>();
    private EntityRendererRegistry() { }
    public static <E extends Entity> void register(EntityType<? extends E> type, EntityRendererProvider<E> provider) { REGISTERED.put(type, provider); }
}
