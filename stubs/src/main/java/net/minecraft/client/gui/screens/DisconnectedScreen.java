// Stand-in for Minecraft's DisconnectedScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens;

public class DisconnectedScreen extends Screen {
    /**
     * Parent and reason are dropped here.
     */
    public DisconnectedScreen(Screen parent, net.minecraft.network.chat.Component title, net.minecraft.network.chat.Component reason) { super(title); }
}
