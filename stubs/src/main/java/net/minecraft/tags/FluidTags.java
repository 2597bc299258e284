// Stand-in for Minecraft's FluidTags: only what Sanctuary calls.
package net.minecraft.tags;

public class FluidTags {
}
