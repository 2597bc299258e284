// Stand-in for Minecraft's ItemEntity: only what Sanctuary calls.
package net.minecraft.world.entity.item;

public class ItemEntity extends net.minecraft.world.entity.Entity {
    protected java.util.UUID target;

    /**
     * Empty here; Minecraft's stops the item from despawning.
     */
    public void setUnlimitedLifetime() {
    }

    private net.minecraft.world.item.ItemStack item = net.minecraft.world.item.ItemStack.EMPTY;

    public net.minecraft.world.item.ItemStack getItem() {
        return item;
    }
    private net.minecraft.world.entity.Entity owner;
    private int pickupDelay;

    public ItemEntity(net.minecraft.world.level.Level level, double x, double y, double z, net.minecraft.world.item.ItemStack item) {
        super(net.minecraft.world.entity.EntityTypes.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }
    public void setItem(net.minecraft.world.item.ItemStack item) { this.item = item; }
    public net.minecraft.world.entity.Entity getOwner() { return owner; }
    public boolean hasPickUpDelay() { return pickupDelay > 0; }
    public void setDefaultPickUpDelay() { pickupDelay = 10; }
    /** The stand-in hands the stack to the player's inventory, as touching it would. */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (!hasPickUpDelay() && player.getInventory().add(item) && item.isEmpty()) discard();
    }
}
