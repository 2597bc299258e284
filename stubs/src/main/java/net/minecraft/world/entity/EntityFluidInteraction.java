// Stand-in for Minecraft's EntityFluidInteraction: only what Sanctuary calls.
package net.minecraft.world.entity;

public class EntityFluidInteraction {
}
