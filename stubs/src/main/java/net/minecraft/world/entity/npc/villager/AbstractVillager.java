// Stand-in for Minecraft's AbstractVillager: only what Sanctuary calls.
package net.minecraft.world.entity.npc.villager;

public class AbstractVillager {
}
