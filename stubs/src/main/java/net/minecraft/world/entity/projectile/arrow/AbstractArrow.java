// Stand-in for Minecraft's AbstractArrow: only what Sanctuary calls.
package net.minecraft.world.entity.projectile.arrow;

public class AbstractArrow extends net.minecraft.world.entity.projectile.Projectile {
    public enum Pickup { DISALLOWED, ALLOWED, CREATIVE_ONLY }
    public Pickup pickup = Pickup.DISALLOWED;
    private net.minecraft.world.item.ItemStack pickupItem = net.minecraft.world.item.ItemStack.EMPTY;
    private net.minecraft.world.item.ItemStack weapon;

    protected AbstractArrow(net.minecraft.world.entity.EntityType<? extends AbstractArrow> type, net.minecraft.world.entity.LivingEntity owner, net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack pickupItem, net.minecraft.world.item.ItemStack weapon) {
        super(type, level);
        setOwner(owner);
        this.pickupItem = pickupItem.copy();
        this.weapon = weapon == null ? null : weapon.copy();
        // Any owner allows pickup here; Minecraft allows it only when the owner is a player.
        if (owner != null) { setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ()); pickup = Pickup.ALLOWED; }
    }
    public net.minecraft.world.item.ItemStack getWeaponItem() { return weapon; }
}
