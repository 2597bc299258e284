// Stand-in for Minecraft's BlockHitResult: only what Sanctuary calls.
package net.minecraft.world.phys;

public class BlockHitResult {
}
