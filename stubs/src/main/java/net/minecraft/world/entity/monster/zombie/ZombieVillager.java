// Stand-in for Minecraft's ZombieVillager: only what Sanctuary calls.
package net.minecraft.world.entity.monster.zombie;

public class ZombieVillager {
}
