// Stand-in for Minecraft's LlamaSpit: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class LlamaSpit extends net.minecraft.world.entity.projectile.Projectile {
    public LlamaSpit(net.minecraft.world.entity.EntityType<? extends LlamaSpit> type, net.minecraft.world.level.Level level) { super(type, level); }
}
