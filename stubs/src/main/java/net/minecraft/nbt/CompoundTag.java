// Stand-in for Minecraft's CompoundTag: only what Sanctuary calls.
package net.minecraft.nbt;

public class CompoundTag {
}
