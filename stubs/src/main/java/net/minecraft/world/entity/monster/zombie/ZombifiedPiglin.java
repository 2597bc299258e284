// Stand-in for Minecraft's ZombifiedPiglin: only what Sanctuary calls.
package net.minecraft.world.entity.monster.zombie;

public class ZombifiedPiglin extends net.minecraft.world.entity.monster.zombie.Zombie implements net.minecraft.world.entity.NeutralMob {
    public ZombifiedPiglin(net.minecraft.world.entity.EntityType<? extends ZombifiedPiglin> type, net.minecraft.world.level.Level level) { super(type, level); }
}
