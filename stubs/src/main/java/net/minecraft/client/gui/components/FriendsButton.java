// Stand-in for Minecraft's FriendsButton: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public abstract class FriendsButton extends net.minecraft.client.gui.components.AbstractWidget {
    protected FriendsButton(int x, int y, int width, int height, net.minecraft.network.chat.Component message) {
        super(x, y, width, height, message);
    }
}
