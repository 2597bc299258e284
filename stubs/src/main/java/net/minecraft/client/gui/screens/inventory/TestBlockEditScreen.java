// Stand-in for Minecraft's TestBlockEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class TestBlockEditScreen extends net.minecraft.client.gui.screens.Screen {
    public TestBlockEditScreen(net.minecraft.world.level.block.entity.TestBlockEntity entity) { super(net.minecraft.network.chat.CommonComponents.EMPTY); }
}
