// Stand-in for Minecraft's BedBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class BedBlock {
}
