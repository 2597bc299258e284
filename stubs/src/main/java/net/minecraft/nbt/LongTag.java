// Stand-in for Minecraft's LongTag: only what Sanctuary calls.
package net.minecraft.nbt;

public class LongTag {
}
