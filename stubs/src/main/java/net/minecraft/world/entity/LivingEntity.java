// Stand-in for Minecraft's LivingEntity: only what Sanctuary calls.
package net.minecraft.world.entity;

public class LivingEntity {
}
