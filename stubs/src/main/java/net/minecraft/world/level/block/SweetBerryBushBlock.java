// Stand-in for Minecraft's SweetBerryBushBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SweetBerryBushBlock {
}
