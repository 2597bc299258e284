// Stand-in for Minecraft's VillagerMakeLove: only what Sanctuary calls.
package net.minecraft.world.entity.ai.behavior;

public class VillagerMakeLove {
}
