// Stand-in for Minecraft's EntityType: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EntityType<T> {
}
