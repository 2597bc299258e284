// Stand-in for Minecraft's Villager: only what Sanctuary calls.
package net.minecraft.world.entity.npc.villager;

public class Villager {
}
