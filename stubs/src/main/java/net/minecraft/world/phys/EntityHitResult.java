// Stand-in for Minecraft's EntityHitResult: only what Sanctuary calls.
package net.minecraft.world.phys;

public class EntityHitResult {
}
