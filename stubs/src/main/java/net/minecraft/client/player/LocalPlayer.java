// Stand-in for Minecraft's LocalPlayer: only what Sanctuary calls.
package net.minecraft.client.player;

public class LocalPlayer {
}
