// Stand-in for Minecraft's ToastManager: only what Sanctuary calls.
package net.minecraft.client.gui.components.toasts;

public class ToastManager {
    class ToastInstance<T extends Toast> {
        private final T toast;
        private final int firstSlotIndex;
        private float visiblePortion;
        protected boolean hasFinishedRendering;
    
        ToastInstance(T toast, int firstSlotIndex) {
            this.toast = toast;
            this.firstSlotIndex = firstSlotIndex;
        }
    }
}
