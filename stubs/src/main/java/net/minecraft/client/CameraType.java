// Stand-in for Minecraft's CameraType: only what Sanctuary calls.
package net.minecraft.client;

public class CameraType {
}
