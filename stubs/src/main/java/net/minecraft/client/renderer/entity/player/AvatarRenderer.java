// Stand-in for Minecraft's AvatarRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity.player;

public class AvatarRenderer {
}
