// Stand-in for Minecraft's JigsawBlockEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class JigsawBlockEditScreen extends net.minecraft.client.gui.screens.Screen {
    public JigsawBlockEditScreen(net.minecraft.world.level.block.entity.JigsawBlockEntity entity) { super(net.minecraft.network.chat.CommonComponents.EMPTY); }
}
