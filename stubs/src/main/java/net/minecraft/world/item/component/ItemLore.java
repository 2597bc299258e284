// Stand-in for Minecraft's ItemLore: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class ItemLore {
}
