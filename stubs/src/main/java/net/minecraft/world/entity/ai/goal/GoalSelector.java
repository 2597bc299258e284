// Stand-in for Minecraft's GoalSelector: only what Sanctuary calls.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
}
