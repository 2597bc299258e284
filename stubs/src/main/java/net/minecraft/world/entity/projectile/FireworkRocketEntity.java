// Stand-in for Minecraft's FireworkRocketEntity: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class FireworkRocketEntity extends net.minecraft.world.entity.projectile.Projectile {
    private final net.minecraft.world.item.ItemStack item;

    public FireworkRocketEntity(net.minecraft.world.level.Level level, net.minecraft.world.item.ItemStack item, net.minecraft.world.entity.LivingEntity attachedTo) {
        super(net.minecraft.world.entity.EntityTypes.FIREWORK_ROCKET, level);
        this.item = item.copy();
        setOwner(attachedTo);
        if (attachedTo != null) setPos(attachedTo.getX(), attachedTo.getY(), attachedTo.getZ());
    }
}
