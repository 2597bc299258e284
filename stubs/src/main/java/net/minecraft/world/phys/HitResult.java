// Stand-in for Minecraft's HitResult: only what Sanctuary calls.
package net.minecraft.world.phys;

public class HitResult {
}
