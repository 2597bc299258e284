// Stand-in for Minecraft's CommandBlockEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class CommandBlockEditScreen extends net.minecraft.client.gui.screens.Screen {
    /**
     * Empty here; Minecraft refreshes the fields from the command block.
     */
    public void updateGui() { }
    public CommandBlockEditScreen(net.minecraft.world.level.block.entity.CommandBlockEntity entity) { super(net.minecraft.network.chat.CommonComponents.EMPTY); }
}
