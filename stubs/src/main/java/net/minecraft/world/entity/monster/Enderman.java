// Stand-in for Minecraft's Enderman: only what Sanctuary calls.
package net.minecraft.world.entity.monster;

public class Enderman {
}
