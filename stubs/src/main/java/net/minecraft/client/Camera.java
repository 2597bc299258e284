// Stand-in for Minecraft's Camera: only what Sanctuary calls.
package net.minecraft.client;

public class Camera {
}
