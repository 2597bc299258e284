// Stand-in for Minecraft's BreedGoal: only what Sanctuary calls.
package net.minecraft.world.entity.ai.goal;

public class BreedGoal {
}
