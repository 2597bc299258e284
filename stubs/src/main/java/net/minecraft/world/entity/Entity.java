// Stand-in for Minecraft's Entity: only what Sanctuary calls.
package net.minecraft.world.entity;

public class Entity {
}
