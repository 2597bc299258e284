// Stand-in for Minecraft's OnlineOptionsScreen: only what Sanctuary calls.
package net.minecraft.client.gui.screens.options;

public class OnlineOptionsScreen {
    public static void confirmFriendsListEnabled(net.minecraft.client.Minecraft minecraft, Runnable onConfirm, net.minecraft.client.gui.screens.Screen parent) {
    }
}
