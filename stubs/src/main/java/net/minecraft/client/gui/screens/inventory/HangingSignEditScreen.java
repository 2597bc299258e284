// Stand-in for Minecraft's HangingSignEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class HangingSignEditScreen {
}
