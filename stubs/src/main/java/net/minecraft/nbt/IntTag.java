// Stand-in for Minecraft's IntTag: only what Sanctuary calls.
package net.minecraft.nbt;

public class IntTag {
}
