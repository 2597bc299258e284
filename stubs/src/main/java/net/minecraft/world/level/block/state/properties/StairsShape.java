// Stand-in for Minecraft's StairsShape: only what Sanctuary calls.
package net.minecraft.world.level.block.state.properties;

public class StairsShape {
}
