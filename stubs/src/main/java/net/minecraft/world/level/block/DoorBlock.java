// Stand-in for Minecraft's DoorBlock: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class DoorBlock {
}
