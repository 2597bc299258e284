// Stand-in for Minecraft's SlotDisplayContext: only what Sanctuary calls.
package net.minecraft.world.item.crafting.display;

public class SlotDisplayContext {
}
