// Stand-in for Minecraft's NbtIo: only what Sanctuary calls.
package net.minecraft.nbt;

public class NbtIo {
}
