// Stand-in for Minecraft's ItemDisplayContext: only what Sanctuary calls.
package net.minecraft.world.item;

public class ItemDisplayContext {
    public static final ItemDisplayContext HEAD = new ItemDisplayContext();
}
