// Stand-in for Minecraft's AvoidEntityGoal: only what Sanctuary calls.
package net.minecraft.world.entity.ai.goal;

public class AvoidEntityGoal {
}
