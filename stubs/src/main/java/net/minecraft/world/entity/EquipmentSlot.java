// Stand-in for Minecraft's EquipmentSlot: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EquipmentSlot {
}
