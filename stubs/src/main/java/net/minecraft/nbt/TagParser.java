// Stand-in for Minecraft's TagParser: only what Sanctuary calls.
package net.minecraft.nbt;

public class TagParser {
}
