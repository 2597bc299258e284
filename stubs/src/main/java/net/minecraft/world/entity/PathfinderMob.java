// Stand-in for Minecraft's PathfinderMob: only what Sanctuary calls.
package net.minecraft.world.entity;

public class PathfinderMob extends net.minecraft.world.entity.Mob {
    protected PathfinderMob(EntityType<? extends PathfinderMob> type, net.minecraft.world.level.Level level) { super(type, level); }
    protected PathfinderMob() { super(); }
}
