// Stand-in for Minecraft's IronBarsBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class IronBarsBlock {
}
