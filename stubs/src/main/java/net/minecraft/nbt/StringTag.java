// Stand-in for Minecraft's StringTag: only what Sanctuary calls.
package net.minecraft.nbt;

public class StringTag {
}
