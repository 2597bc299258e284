// Stand-in for Minecraft's MapDecorations: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class MapDecorations {
}
