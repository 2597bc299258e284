// Stand-in for Minecraft's Mob: only what Sanctuary calls.
package net.minecraft.world.entity;

public class Mob {
}
