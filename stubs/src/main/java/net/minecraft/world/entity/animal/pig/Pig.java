// Stand-in for Minecraft's Pig: only what Sanctuary calls.
package net.minecraft.world.entity.animal.pig;

public class Pig extends net.minecraft.world.entity.animal.Animal {
}
