// Stand-in for Minecraft's TestInstanceBlockEditScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.inventory;

public class TestInstanceBlockEditScreen extends net.minecraft.client.gui.screens.Screen {
    public TestInstanceBlockEditScreen(net.minecraft.world.level.block.entity.TestInstanceBlockEntity entity) { super(net.minecraft.network.chat.CommonComponents.EMPTY); }
}
