// Stand-in for Minecraft's SlotAccess: only what Sanctuary calls.
package net.minecraft.world.entity;

public class SlotAccess {
}
