// Stand-in for Minecraft's AbstractBoat: only what Sanctuary calls.
package net.minecraft.world.entity.vehicle.boat;

public class AbstractBoat extends net.minecraft.world.entity.Entity {
    /**
     * Empty here; Minecraft records both paddle states for animation.
     */
    public void setPaddleState(boolean left, boolean right) {
    }

    private boolean inputLeft;

    private boolean inputRight;

    private boolean inputUp;

    private boolean inputDown;

    private float deltaRotation;
    private final java.util.function.Supplier<net.minecraft.world.item.Item> dropItem;

    protected AbstractBoat(net.minecraft.world.entity.EntityType<? extends AbstractBoat> type, net.minecraft.world.level.Level level, java.util.function.Supplier<net.minecraft.world.item.Item> dropItem) {
        super(type, level);
        this.dropItem = dropItem;
    }
}
