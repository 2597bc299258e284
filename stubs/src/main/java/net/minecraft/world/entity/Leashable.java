// Stand-in for Minecraft's Leashable: only what Sanctuary calls.
package net.minecraft.world.entity;

public class Leashable {
}
