// Stand-in for Minecraft's SlotDisplayContext: only what Sanctuary calls.
package net.minecraft.world.item.crafting.display;

public class SlotDisplayContext {
    /**
     * Null here; Minecraft builds a context from the level.
     */
    public static net.minecraft.util.context.ContextMap fromLevel(net.minecraft.world.level.Level level) { return null; }
}
