// Stand-in for Minecraft's Chicken: only what Sanctuary calls.
package net.minecraft.world.entity.animal.chicken;

public class Chicken extends net.minecraft.world.entity.animal.Animal {
}
