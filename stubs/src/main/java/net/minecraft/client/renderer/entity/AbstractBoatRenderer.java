// Stand-in for Minecraft's AbstractBoatRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity;

public class AbstractBoatRenderer {
}
