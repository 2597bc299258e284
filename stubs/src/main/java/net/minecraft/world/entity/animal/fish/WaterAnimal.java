// Stand-in for Minecraft's WaterAnimal: only what Sanctuary calls.
package net.minecraft.world.entity.animal.fish;

public class WaterAnimal extends net.minecraft.world.entity.PathfinderMob {
}
