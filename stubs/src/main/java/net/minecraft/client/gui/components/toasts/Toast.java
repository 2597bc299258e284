// Stand-in for Minecraft's Toast: only what Sanctuary calls.
package net.minecraft.client.gui.components.toasts;

public interface Toast {
    default int width() {
        return 160;
    }

    default int height() {
        return 32;
    }

    default float xPos(int screenWidth, float visiblePortion) {
        return screenWidth - width() * visiblePortion;
    }

    default int yPos(int firstSlotIndex) {
        return firstSlotIndex * height();
    }
}
