// Stand-in for Minecraft's Piglin: only what Sanctuary calls.
package net.minecraft.world.entity.monster.piglin;

public class Piglin extends net.minecraft.world.entity.monster.Monster {
}
