// Stand-in for Minecraft's EntityTypeTags: only what Sanctuary calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

/**
 * Entity type tag key, built as the game builds it.
 */
public final class EntityTypeTags {
    public static final TagKey<EntityType<?>> BURN_IN_DAYLIGHT = create("burn_in_daylight");

    private EntityTypeTags() {}

    private static TagKey<EntityType<?>> create(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace(name));
    }
}
