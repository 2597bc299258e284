// Stand-in for Minecraft's Toast: only what Sanctuary calls.
package net.minecraft.client.gui.components.toasts;

public class Toast {
}
