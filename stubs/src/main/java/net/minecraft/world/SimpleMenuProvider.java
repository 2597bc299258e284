// Stand-in for Minecraft's SimpleMenuProvider: only what Sanctuary calls.
package net.minecraft.world;

public class SimpleMenuProvider {
}
