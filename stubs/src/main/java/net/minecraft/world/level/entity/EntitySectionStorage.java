// Stand-in for Minecraft's EntitySectionStorage: only what Sanctuary calls.
package net.minecraft.world.level.entity;

public class EntitySectionStorage<T> {
}
