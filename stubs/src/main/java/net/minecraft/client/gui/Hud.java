// Stand-in for Minecraft's Hud: only what Sanctuary calls.
package net.minecraft.client.gui;

public class Hud {
}
