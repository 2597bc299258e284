// Stand-in for Minecraft's Cow: only what Sanctuary calls.
package net.minecraft.world.entity.animal.cow;

public class Cow extends net.minecraft.world.entity.animal.Animal {
}
