// Stand-in for Minecraft's DisplayInfo: only what Sanctuary calls.
package net.minecraft.advancements;

public class DisplayInfo {
}
