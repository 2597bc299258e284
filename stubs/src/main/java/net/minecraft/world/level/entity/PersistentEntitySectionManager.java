// Stand-in for Minecraft's PersistentEntitySectionManager: only what Sanctuary calls.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T> {
}
