// Stand-in for Minecraft's ToastManager: only what Sanctuary calls.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
    class ToastInstance<T extends Toast> {
    }
}
