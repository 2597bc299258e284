// Stand-in for Minecraft's AgeableMob: only what Sanctuary calls.
package net.minecraft.world.entity;

public class AgeableMob {
}
