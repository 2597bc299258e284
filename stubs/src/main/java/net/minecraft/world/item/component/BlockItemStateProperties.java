// Stand-in for Minecraft's BlockItemStateProperties: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class BlockItemStateProperties {
}
