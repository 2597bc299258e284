// Stand-in for Minecraft's Tag: only what Sanctuary calls.
package net.minecraft.nbt;

public class Tag {
}
