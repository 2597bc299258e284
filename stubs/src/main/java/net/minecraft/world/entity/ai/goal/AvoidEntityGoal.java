// Stand-in for Minecraft's AvoidEntityGoal: only what Sanctuary calls.
package net.minecraft.world.entity.ai.goal;

public class AvoidEntityGoal {
    protected net.minecraft.world.entity.PathfinderMob mob;

    protected net.minecraft.world.entity.LivingEntity toAvoid;

    protected float maxDist;
}
