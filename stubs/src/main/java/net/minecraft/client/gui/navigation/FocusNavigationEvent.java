// Stand-in for Minecraft's FocusNavigationEvent: only what Sanctuary calls.
package net.minecraft.client.gui.navigation;

public interface FocusNavigationEvent {
}
