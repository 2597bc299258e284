// Stand-in for Minecraft's MobCategory: only what Sanctuary calls.
package net.minecraft.world.entity;

public class MobCategory {
}
