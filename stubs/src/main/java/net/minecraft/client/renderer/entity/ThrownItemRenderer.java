// Stand-in for Minecraft's ThrownItemRenderer: only what Sanctuary calls.
package net.minecraft.client.renderer.entity;

public class ThrownItemRenderer {
}
