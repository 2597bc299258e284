// Stand-in for Minecraft's ExtraCodecs: only what Sanctuary calls.
package net.minecraft.util;

public class ExtraCodecs {
}
