// Stand-in for Minecraft's NbtAccounter: only what Sanctuary calls.
package net.minecraft.nbt;

public class NbtAccounter {
}
