// Stand-in for Minecraft's Goal: only what Sanctuary calls.
package net.minecraft.world.entity.ai.goal;

public class Goal {
}
