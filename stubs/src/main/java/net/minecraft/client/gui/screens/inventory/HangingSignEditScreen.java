// Stand-in for Minecraft's HangingSignEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class HangingSignEditScreen extends AbstractSignEditScreen {
    public HangingSignEditScreen(net.minecraft.world.level.block.entity.SignBlockEntity sign, net.minecraft.world.level.block.entity.SignTextSlot slot, boolean filtered) { super(sign, slot, filtered); }
}
