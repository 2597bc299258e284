// Stand-in for Minecraft's UseOnContext: only what Sanctuary calls.
package net.minecraft.world.item.context;

public class UseOnContext {
}
