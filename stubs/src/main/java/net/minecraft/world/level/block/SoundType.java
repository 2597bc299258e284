// Stand-in for Minecraft's SoundType: only what Sanctuary calls.
package net.minecraft.world.level.block;

public class SoundType {
}
