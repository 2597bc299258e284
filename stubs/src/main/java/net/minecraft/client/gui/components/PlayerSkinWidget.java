// Stand-in for Minecraft's PlayerSkinWidget: only what Sanctuary calls.
package net.minecraft.client.gui.components;

public class PlayerSkinWidget {
}
