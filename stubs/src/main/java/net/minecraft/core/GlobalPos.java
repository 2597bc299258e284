// Stand-in for Minecraft's GlobalPos: only what Sanctuary calls.
package net.minecraft.core;

public class GlobalPos {
}
