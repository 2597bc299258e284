// Stand-in for Minecraft's HappyGhast: only what Sanctuary calls.
package net.minecraft.world.entity.animal.happyghast;

public class HappyGhast extends net.minecraft.world.entity.animal.Animal {
}
