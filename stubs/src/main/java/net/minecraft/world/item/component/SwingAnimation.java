// Stand-in for Minecraft's SwingAnimation: only what Sanctuary calls.
package net.minecraft.world.item.component;

public class SwingAnimation {
}
