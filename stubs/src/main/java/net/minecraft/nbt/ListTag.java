// Stand-in for Minecraft's ListTag: only what Sanctuary calls.
package net.minecraft.nbt;

public class ListTag {
}
