// Stand-in for Minecraft's Mirror: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class Mirror {
}
