// Stand-in for Minecraft's NbtOps: only what Sanctuary calls.
package net.minecraft.nbt;

public class NbtOps {
}
