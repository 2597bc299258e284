// Stand-in for Minecraft's TamableAnimal: only what Sanctuary calls.
package net.minecraft.world.entity;

public class TamableAnimal {
}
