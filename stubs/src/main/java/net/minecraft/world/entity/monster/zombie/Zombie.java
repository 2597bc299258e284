// Stand-in for Minecraft's Zombie: only what Sanctuary calls.
package net.minecraft.world.entity.monster.zombie;

public class Zombie extends net.minecraft.world.entity.monster.Monster {
}
