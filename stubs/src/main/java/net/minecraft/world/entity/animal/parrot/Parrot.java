// Stand-in for Minecraft's Parrot: only what Sanctuary calls.
package net.minecraft.world.entity.animal.parrot;

public class Parrot {
}
