// Stand-in for Minecraft's AbstractBedBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class AbstractBedBlock {
}
