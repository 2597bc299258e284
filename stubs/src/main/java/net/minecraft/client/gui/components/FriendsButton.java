// Stand-in for Minecraft's FriendsButton: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class FriendsButton {
}
