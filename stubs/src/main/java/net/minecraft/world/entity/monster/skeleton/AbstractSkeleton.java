// Stand-in for Minecraft's AbstractSkeleton: only what Sanctuary calls.
package net.minecraft.world.entity.monster.skeleton;

public class AbstractSkeleton extends net.minecraft.world.entity.monster.Monster {
}
