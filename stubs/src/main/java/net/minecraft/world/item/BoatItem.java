// Stand-in for Minecraft's BoatItem: only what Sanctuary calls.
package net.minecraft.world.item;

/**
 * Keeps the boat entity type only and cannot place boats.
 */
public class BoatItem extends net.minecraft.world.item.Item {
    private final net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.vehicle.boat.AbstractBoat> entityType;

    public BoatItem(net.minecraft.world.entity.EntityType<? extends net.minecraft.world.entity.vehicle.boat.AbstractBoat> entityType, Item.Properties properties) {
        super(properties);
        this.entityType = entityType;
    }
}
