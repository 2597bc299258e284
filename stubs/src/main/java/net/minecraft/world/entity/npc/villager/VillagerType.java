// Stand-in for Minecraft's VillagerType: only what Sanctuary calls.
package net.minecraft.world.entity.npc.villager;

public class VillagerType {
}
