// Stand-in for Minecraft's EntitySection: only what Sanctuary calls.
package net.minecraft.world.level.entity;

public class EntitySection<T> {
    public boolean isEmpty() {
        // Always true, where Minecraft checks its stored entities.
        return true;
    }
}
