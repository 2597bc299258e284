// Stand-in for Minecraft's Sheep: only what Sanctuary calls.
package net.minecraft.world.entity.animal.sheep;

public class Sheep extends net.minecraft.world.entity.animal.Animal {
}
