// Stand-in for Minecraft's EmptyBlockGetter: only what Sanctuary calls.
package net.minecraft.world.level;

public class EmptyBlockGetter {
}
