// Stand-in for Minecraft's Zombie: only what Sanctuary calls.
package net.minecraft.world.entity.monster.zombie;

public class Zombie extends net.minecraft.world.entity.monster.Monster {
    public Zombie(net.minecraft.world.entity.EntityType<? extends Zombie> type, net.minecraft.world.level.Level level) { super(type, level); }
    public Zombie() { super(); }
}
