// Stand-in for Minecraft's ByteTag: only what Sanctuary calls.
package net.minecraft.nbt;

public class ByteTag {
}
