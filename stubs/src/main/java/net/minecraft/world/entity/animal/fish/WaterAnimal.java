// Stand-in for Minecraft's WaterAnimal: only what Sanctuary calls.
package net.minecraft.world.entity.animal.fish;

public class WaterAnimal {
}
