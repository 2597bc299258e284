// Stand-in for Minecraft's SugarCaneBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SugarCaneBlock {
}
