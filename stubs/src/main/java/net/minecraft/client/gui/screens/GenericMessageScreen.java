// Stand-in for Minecraft's GenericMessageScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class GenericMessageScreen extends net.minecraft.client.gui.screens.Screen {
    public GenericMessageScreen(net.minecraft.network.chat.Component title) {
        super(title);
    }
}
