// Stand-in for Minecraft's EntityDimensions: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EntityDimensions {
}
