// Stand-in for Minecraft's Monster: only what Sanctuary calls.
package net.minecraft.world.entity.monster;

public class Monster extends net.minecraft.world.entity.PathfinderMob {
}
