// Stand-in for the host's SlotDisplay: only what Sanctuary calls.
package net.minecraft.world.item.crafting.display;

public class SlotDisplay {
    /**
     * Always empty here; Minecraft resolves the displayed stack.
     */
    public net.minecraft.world.item.ItemStack resolveForFirstStack(net.minecraft.util.context.ContextMap context) { return net.minecraft.world.item.ItemStack.EMPTY; }
}
