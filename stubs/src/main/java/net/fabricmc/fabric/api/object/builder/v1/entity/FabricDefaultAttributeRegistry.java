// Stand-in for Fabric's FabricDefaultAttributeRegistry: records the default attributes given to mod entity types.
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public final class FabricDefaultAttributeRegistry {
    /** Every entity type given attributes, in order. */
    public static final Map<EntityType<? extends LivingEntity>, AttributeSupplier.Builder> REGISTERED = new LinkedHashMap<>();

    private FabricDefaultAttributeRegistry() {
    }

    /**
     * Keeps the builder unbuilt; Fabric builds it when registering.
     */
    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        REGISTERED.put(type, builder);
    }
}
