// Stand-in for Minecraft's EntityPersistentStorage: only what Sanctuary calls.
package net.minecraft.world.level.entity;

public class EntityPersistentStorage<T> {
}
