// Stand-in for Minecraft's SignEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class SignEditScreen extends AbstractSignEditScreen {
    public SignEditScreen(net.minecraft.world.level.block.entity.SignBlockEntity sign, net.minecraft.world.level.block.entity.SignTextSlot slot, boolean filtered) { super(sign, slot, filtered); }
}
