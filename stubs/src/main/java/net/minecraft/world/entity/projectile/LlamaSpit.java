// Stand-in for Minecraft's LlamaSpit: only what Sanctuary calls.
package net.minecraft.world.entity.projectile;

public class LlamaSpit {
}
