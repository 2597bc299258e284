// Stand-in for Minecraft's Creeper: only what Sanctuary calls.
package net.minecraft.world.entity.monster;

public class Creeper {
}
