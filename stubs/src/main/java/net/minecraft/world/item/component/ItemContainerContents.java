// Stand-in for Minecraft's ItemContainerContents: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class ItemContainerContents {
}
