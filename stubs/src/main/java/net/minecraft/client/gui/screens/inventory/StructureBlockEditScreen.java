// Stand-in for Minecraft's StructureBlockEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class StructureBlockEditScreen extends net.minecraft.client.gui.screens.Screen {
    public StructureBlockEditScreen(net.minecraft.world.level.block.entity.StructureBlockEntity entity) { super(net.minecraft.network.chat.CommonComponents.EMPTY); }
}
