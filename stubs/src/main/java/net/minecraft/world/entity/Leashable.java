// Stand-in for Minecraft's Leashable: only what Sanctuary calls.
package net.minecraft.world.entity;

public interface Leashable {
    /**
     * Always null here, unlike Minecraft when leashed.
     */
    default net.minecraft.world.entity.Entity getLeashHolder() {
        return null;
    }
}
