// Stand-in for Minecraft's FireworkRocketEntity: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class FireworkRocketEntity {
}
