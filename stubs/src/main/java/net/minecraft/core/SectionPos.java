// Stand-in for Minecraft's SectionPos: only what Sanctuary calls.
package net.minecraft.core;

public class SectionPos {
}
